package rs.valrivik

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsMessage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Prima izvestaje o isporuci SMS-a od Android-a i upisuje ih u
 * Prefs.deliveries (cuva se najvise poslednjih 2000 unosa).
 */
class DeliveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val msgId = intent.getIntExtra(EXTRA_ID, 0)
        if (msgId <= 0) return
        val status = statusOf(intent) ?: return // null = "ceka na isporuku"
        val prefs = Prefs(context)
        val claim = intent.getStringExtra(EXTRA_CLAIM)
        val entry = JSONObject()
            .put("id", msgId)
            .put("status", status)
            .put("part", intent.getIntExtra(EXTRA_PART, 0))
            .put("total", intent.getIntExtra(EXTRA_TOTAL, 1))
            .put("at", System.currentTimeMillis())
        if (!claim.isNullOrEmpty()) entry.put("claim", claim)
        synchronized(DeliveryReceiver::class.java) {
            val arr = try { JSONArray(prefs.deliveries) } catch (e: Exception) { JSONArray() }
            arr.put(entry)
            // Podrezi na poslednjih 2000 unosa da zapis ne raste bez granice
            val trimmed = if (arr.length() > 2000) {
                val tail = JSONArray()
                for (i in (arr.length() - 2000) until arr.length()) tail.put(arr.get(i))
                tail
            } else arr
            prefs.deliveries = trimmed.toString()
        }
    }

    /** null = jos na cekanju; inace "delivered"/"undelivered". */
    private fun statusOf(intent: Intent): String? {
        val pdu = intent.getByteArrayExtra("pdu")
        if (pdu == null) {
            // Bez PDU-a odlucuje samo result code
            return if (resultCode == Activity.RESULT_OK) "delivered" else "undelivered"
        }
        val format = intent.getStringExtra("format") ?: ""
        val sms = try { SmsMessage.createFromPdu(pdu, format) } catch (e: Exception) { null }
            ?: return "delivered"
        val s = sms.status
        if ("" == format) {
            // 0 = isporuceno, ostalo = neuspeh
            return if (s == 0) "delivered" else "undelivered"
        }
        // 0x00-0x1F isporuceno, 0x20-0x3F mreza jos pokusava da dostavi
        // (nije konacan neuspeh), sve ostalo = neuspeh.
        return when {
            s < 0x20 -> "delivered"
            s < 0x40 -> null // privremeno: javlja se tek kasnije
            else -> "undelivered"
        }
    }

    companion object {
        const val ACTION = ""
        const val EXTRA_ID = "msg_id"
        const val EXTRA_PART = "part"
        const val EXTRA_TOTAL = "total"
        const val EXTRA_CLAIM = "claim"

        fun pendingIntent(ctx: Context, id: Int, part: Int, total: Int, claim: String): PendingIntent {
            val intent = Intent(ctx, DeliveryReceiver::class.java).setAction(ACTION)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_PART, part)
                .putExtra(EXTRA_TOTAL, total)
                .putExtra(EXTRA_CLAIM, claim)
            // requestCode jedinstven po poruci+delu, da se ne prepisu s PendingIntent-ima
            val code = id * 100 + part
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            return PendingIntent.getBroadcast(ctx, code, intent, flags)
        }
    }
}
