package rs.valrivik

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class IncomingTest {
    private val prefs = Prefs(app)

    private fun receive(sub: Int, vararg pdus: ByteArray) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(*pdus))
            .putExtra("format", "3gpp").putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sub))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun messages() = JSONArray(prefs.inbox).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun aTwoPartSmsReachesTheSiteAsOneMessage(): Unit = SiteStandIn().use { site ->
        receive(1, deliver("381641234567", "Prvi deo, ", 1, 2), deliver("381641234567", "drugi deo.", 2, 2))
        val entry = messages().single()
        assertEquals(listOf("+381641234567", "Prvi deo, drugi deo."), listOf(entry["phone"], entry["message"]))
        site.pair(prefs)
        val service = Robolectric.buildService(SmsService::class.java).create().startCommand(0, 1)
        site.await("POST inbox 200 ref=${entry["ref"]}")
        idleUntil { prefs.inbox == "[]" }
        service.destroy()
    }

    /** The phone's SMS store: Android's provider is the host's part, here a table in memory. */
    class SmsStore : ContentProvider() {
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, date_sent INTEGER, sub_id INTEGER)")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            db.query("sms", projection, selection, args, null, null, order)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        fun add(id: Long, from: String, body: String, sentAt: Long, sub: Int) = db.insert("sms", null, ContentValues().apply {
            put("_id", id); put("address", from); put("body", body); put("date", sentAt + 500); put("date_sent", sentAt); put("sub_id", sub)
        })
    }

    @Test fun collectsNewMessagesOnceAndOnlyFromTheChosenSim() {
        phoneWith(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)
        twoSims(default = 1)
        prefs.simId = 1
        val store = SmsStore()
        ShadowContentResolver.registerProviderInternal("sms", store)
        store.add(1, "+3811", "Stara poruka", 1_000, 1)
        SmsSync.collect(app)
        assertEquals("old messages are not sent", "[]", prefs.inbox)
        assertEquals(1L, prefs.lastSmsId)

        val caught = deliver("381641234567", "Uhvaćena")
        receive(1, caught)
        store.add(2, "+381641234567", "Uhvaćena", SmsMessage.createFromPdu(caught, "3gpp").timestampMillis, 1)
        store.add(3, "+3813", "Nova", 3_000, 1)
        store.add(4, "+3814", "Sa druge kartice", 4_000, 2)
        SmsSync.collect(app)
        SmsSync.collect(app)
        assertEquals(listOf("Uhvaćena", "Nova"), messages().map { it["message"] })
        assertEquals(4L, prefs.lastSmsId)
    }
}
