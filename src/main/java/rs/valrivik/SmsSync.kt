package rs.valrivik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony

import androidx.core.content.ContextCompat

import org.json.JSONArray

/**
 * Sakuplja dolazne poruke iz SMS baze telefona koje su novije od sacuvane
 * pozicije (Prefs.lastSmsId/lastSmsDate), a nije ih vec uhvatio SmsReceiver.
 */
object SmsSync {

    private class Row(val id: Long, val date: Long, val sentAt: Long, val from: String, val body: String, val sub: Int)

    fun collect(ctx: Context) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return
        val prefs = Prefs(ctx)
        val fresh = prefs.lastSmsId <= 0L && prefs.lastSmsDate <= 0L
        val rows = ArrayList<Row>()
        // Prvi put se uzima samo najnovija poruka kao pozicija: stare se ne salju.
        val query = if (fresh) ctx.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null,
                null, null, "${Telephony.Sms.DATE} DESC, ${Telephony.Sms._ID} DESC")
            else ctx.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null,
                "${Telephony.Sms._ID} > ? OR ${Telephony.Sms.DATE} > ?",
                arrayOf(prefs.lastSmsId.toString(), prefs.lastSmsDate.toString()),
                "${Telephony.Sms.DATE} ASC, ${Telephony.Sms._ID} ASC")
        query?.use { c ->
            fun long(col: String) = c.getColumnIndex(col).let { if (it >= 0) c.getLong(it) else 0L }
            fun text(col: String) = c.getColumnIndex(col).let { if (it >= 0) c.getString(it) ?: "" else "" }
            while (c.moveToNext()) {
                val sub = c.getColumnIndex(Telephony.Sms.SUBSCRIPTION_ID).let { if (it >= 0) c.getInt(it) else -1 }
                rows.add(Row(long(Telephony.Sms._ID), long(Telephony.Sms.DATE), long(Telephony.Sms.DATE_SENT),
                    text(Telephony.Sms.ADDRESS), text(Telephony.Sms.BODY), sub))
                if (fresh) break
            }
        }
        if (rows.isEmpty()) return
        synchronized(SmsReceiver::class.java) {
            val inbox = try { JSONArray(prefs.inbox) } catch (e: Exception) { JSONArray() }
            val seen = SmsReceiver.seen(prefs)
            var lastId = prefs.lastSmsId
            var lastDate = prefs.lastSmsDate
            for (r in rows) {
                lastId = maxOf(lastId, r.id)
                lastDate = maxOf(lastDate, r.date)
                if (fresh || !Sims.allows(ctx, r.sub)) continue
                // Vreme slanja iz centra je ono koje vidi i SmsReceiver.
                val entry = SmsReceiver.entry(r.from, r.body, if (r.sentAt > 0) r.sentAt else r.date)
                val ref = entry.getString("ref")
                if (ref in seen) continue
                seen.add(ref)
                inbox.put(entry)
            }
            SmsReceiver.saveSeen(prefs, seen)
            prefs.saveArchive(inbox.toString(), lastDate, lastId)
        }
    }
}
