package rs.valrivik

import android.app.Activity
import android.content.Intent
import android.os.Looper

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeliveryReceiverTest {
    private val prefs = Prefs(app)

    /** Android fills the report's PDU and format into the app's delivery PendingIntent. */
    private fun report(id: Int, status: Int) {
        DeliveryReceiver.pendingIntent(app, id, 0, 1, "c$id").send(app, Activity.RESULT_OK,
            Intent().putExtra("pdu", statusReport(status)).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun keepsEachReportAndTheServicePostsThem(): Unit = SiteStandIn().use { site ->
        report(7, 0x00)
        val kept = JSONArray(prefs.deliveries).getJSONObject(0)
        assertEquals(listOf(7, 0, 1, "delivered", "c7"),
            listOf("id", "part", "total", "status", "claim").map { kept.get(it) })
        assertTrue(kept.getLong("at") > 0)
        site.pair(prefs)
        val service = Robolectric.buildService(SmsService::class.java).create().startCommand(0, 1)
        site.await("POST delivery 200 id=7 part=0 status=delivered")
        idleUntil { prefs.deliveries == "[]" }
        service.destroy()
    }

    @Test fun aFailedDeliveryIsUndeliveredAndAPendingOneIsNotKept() {
        report(8, 0x41) // the network gave up
        report(9, 0x21) // the network still tries
        val kept = JSONArray(prefs.deliveries)
        assertEquals(1, kept.length())
        assertEquals(listOf(8, "undelivered"), listOf("id", "status").map { kept.getJSONObject(0).get(it) })
    }
}
