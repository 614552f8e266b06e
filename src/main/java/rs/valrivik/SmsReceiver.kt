package rs.valrivik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Prima dolazne SMS-ove, spaja delove poruke i upisuje je u Prefs.inbox
 * (samo sa kartice koju Sims.allows dozvoljava). Ref poruke se pamti i u
 * Prefs.seenIn, da je SmsSync ne doda ponovo.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = try { Telephony.Sms.Intents.getMessagesFromIntent(intent) } catch (e: Exception) { null }
        if (parts.isNullOrEmpty()) return
        val subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
            intent.getIntExtra("subscription", -1))
        if (!Sims.allows(context, subId)) return
        val from = parts[0].originatingAddress ?: ""
        val body = parts.joinToString("") { it.messageBody ?: "" }
        val entry = entry(from, body, parts[0].timestampMillis)
        val ref = entry.getString("ref")
        val prefs = Prefs(context)
        synchronized(SmsReceiver::class.java) {
            val seen = seen(prefs)
            if (ref in seen) return
            val inbox = try { JSONArray(prefs.inbox) } catch (e: Exception) { JSONArray() }
            inbox.put(entry)
            prefs.inbox = inbox.toString()
            seen.add(ref)
            saveSeen(prefs, seen)
        }
    }

    companion object {
        /** Koliko poslednjih ref-ova se pamti u seenIn. */
        const val SEEN_MAX = 2000

        /**
         * Isti ref za istu poruku, bilo da je uhvati prijemnik ili SmsSync:
         * gradi se od posiljaoca, vremena slanja (centra) i teksta.
         */
        fun entry(from: String, body: String, sentAt: Long): JSONObject {
            val ref = "$sentAt-" + Integer.toHexString("$from|$body".hashCode())
            return JSONObject().put("ref", ref).put("phone", from).put("message", body).put("at", sentAt)
        }

        fun seen(prefs: Prefs): MutableList<String> {
            val arr = try { JSONArray(prefs.seenIn) } catch (e: Exception) { JSONArray() }
            return MutableList(arr.length()) { arr.optString(it) }
        }

        fun saveSeen(prefs: Prefs, seen: List<String>) {
            prefs.seenIn = JSONArray(seen.takeLast(SEEN_MAX)).toString()
        }
    }
}
