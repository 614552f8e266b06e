package rs.valrivik

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.telephony.SmsManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pozadinski servis gateway-a. Drži trajno obaveštenje (foreground) i u petlji radi po redu:
 * šalje nagomilane potvrde (ACK), sakuplja dolazne sa telefona, šalje isporuke i dolazne,
 * pa povlači nove zadatke sa servera i šalje SMS-ove.
 */
class SmsService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. IO suits the blocking
     * network and prefs work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running = false
    private lateinit var prefs: Prefs
    private var wakeLock: PowerManager.WakeLock? = null
    private var shownText = ""

    override fun attachBaseContext(base: Context) {
        // Obavestenje i statusi u zaglavlju na odabranom jeziku.
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            // API 34 and up requires a foreground service type here.
            startForeground(1, notification(getString(R.string.notif_waiting)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) else
            startForeground(1, notification(getString(R.string.notif_waiting)))
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Without reference counting, acquiring again on every round only renews the timeout, and
        // one release frees the lock.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smsomatic:gateway").apply {
            setReferenceCounted(false)
            acquire(15 * 60_000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands must not start a second loop. START_STICKY lets the system
        // restart the service.
        if (!running) { running = true; loop() }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel(); running = false
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun loop() = scope.launch {
        // This runs before the first pull. A message marked in-flight by a killed process is
        // reported as "unknown" and never sent again.
        recoverInflight() // ono što je visilo od ranije javlja se kao nepoznat ishod — nikad se ne šalje ponovo

        var fails = 0
        try {
        while (isActive) {
            // Wake lock se obnavlja na svakom krugu.
            try { wakeLock?.acquire(15 * 60_000L) } catch (_: Exception) {}
            if (!prefs.paired) { stopSelf(); running = false; return@launch }
            var sentMore = false
            try {
                // Redom: potvrde, dolazne sa telefona, isporuke, inbox. Nove poruke se
                // povlače samo ako su potvrde uspešno poslate.
                val ack = step { flushAcks() }
                step { collectFromPhone() }
                step { flushDeliveries() }
                step { flushInbox() }

                if (ack && readyToSend()) step { sentMore = pullAndSend() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: UnauthorizedException) {
                // Posle 3 uzastopna odbijanja tokena uparivanje se briše.
                prefs.unpairedStreak += 1
                if (prefs.unpairedStreak >= 3) {
                    // Only a successful pull resets unpairedStreak.
                    prefs.clear(); notify(getString(R.string.notif_unpaired)); stopSelf(); running = false; return@launch
                }
                prefs.netError = e.message ?: getString(R.string.notif_unpaired)
            } catch (e: Exception) {
                prefs.netError = e.message ?: getString(R.string.err_connection)
            }
            val netFailed = prefs.netError.isNotEmpty()
            fails = if (netFailed) fails + 1 else 0
            val interval = if (sentMore) 1_000L else {
                // For example, with intervalSec 60: 0–2 fails give 60 s, 3–5 give 120 s, 6–8 give
                // 180 s, and 9 or more stay at 240 s. A full batch instead retries after 1 s.
                val base = prefs.intervalSec.coerceIn(15, 3_600).toLong() * 1000L
                // Na svake 3 uzastopne mrežne greške razmak raste, najviše 4×.
                base * minOf(4, fails / 3 + 1)
            }
            delay(interval)
        }
        } finally { running = false }
    }

    /**
     * Izvrši jedan korak. Mrežna greška se beleži i prikazuje pa se vraća false;
     * otkazivanje i odbijen token se prosleđuju dalje.
     */
    private inline fun step(block: () -> Unit): Boolean {
        // Because step is inline, the block may call suspend functions such as pullAndSend and
        // assign the caller's locals.
        return try { block(); true } catch (e: CancellationException) { throw e } catch (e: UnauthorizedException) {
            throw e
        } catch (e: Exception) {
            prefs.netError = e.message ?: getString(R.string.err_connection)
            notify(getString(R.string.notif_error, prefs.netError))
            false
        }
    }

    // ---------- slanje ----------

    private fun readyToSend(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) {
            prefs.lastError = getString(R.string.err_no_permission); notify(prefs.lastError); return false
        }
        // Stanje SIM-a se ne može utvrditi.
        if (Sims.unknown(this)) {
            prefs.lastError = getString(R.string.err_sim_permission); notify(prefs.lastError); return false
        }
        // Izabrani SIM mora biti aktivan.
        if (!Sims.selectedActive(this)) {
            prefs.lastError = getString(R.string.err_sim_inactive); notify(prefs.lastError); return false
        }
        return true
    }

    /** Povuci i obradi JEDNU partiju. Vraća true ako ima još posla odmah posle ove. */
    private suspend fun pullAndSend(): Boolean {
        // Serveru se šalje i izabrani SIM.
        val sim = Sims.selected(this)
        // No query part is added when no SIM is selected.
        val simQ = if (sim != null)
            "&sim=${URLEncoder.encode(sim.label, "UTF-8")}" +
            "&sim_number=${URLEncoder.encode(sim.number, "UTF-8")}" else ""
        val res = Api.request(prefs, "GET",
            "/wp-json/smss/v1/pull?limit=${prefs.batch.coerceIn(1, 50)}$simQ")
        Api.absorb(prefs, res)
        // A successful pull proves the token is accepted, so the unauthorized streak restarts.
        prefs.unpairedStreak = 0

        val msgs = res.optJSONArray("messages")
        if (msgs == null || msgs.length() == 0) {
            // quietShown lets the waiting text be restored once, after quiet mode ends.
            if (prefs.quiet && !prefs.paused) {
                notify(getString(R.string.status_quiet, prefs.quietUntilText, prefs.queue))
                quietShown = true
                return false
            }
            if (quietShown) {
                quietShown = false; notify(getString(R.string.notif_waiting))
            }
            return false
        }

        notify(getString(R.string.notif_sending, msgs.length()))
        var streak = 0   // uzastopne greške; posle 3 sistemske red se prekida
        var fatal: SendResult? = null
        var paused = false
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: continue
            val id = m.optInt("id", 0)
            val to = m.optString("phone", "")
            val text = m.optString("message", "")
            val claim = m.optString("claim", "") // claim zadatka — vraća se uz ishod
            // Incomplete tasks are skipped without any ack.
            if (id <= 0 || to.isBlank() || text.isEmpty()) continue

            // Oznaka pre slanja: ako se proces prekine, ishod se posle javlja kao nepoznat.
            prefs.inflight = JSONObject().put("id", id).put("claim", claim).toString()

            val result = sendSms(id, to, text, claim)

            // Uspeh resetuje streak; svaka greška ga uvećava.
            if (result.ok) { streak = 0; prefs.lastError = "" }
            else { streak++; prefs.lastError = result.reason }

            // Red se prekida samo na sistemsku grešku, ne na pojedinačni broj.
            val systemic = !result.ok && isSystemic(result.code) && streak >= 3
            // The ack is queued before the break, so the failing message is still reported. Fatal
            // details go only on this ack.
            ack(id, result, if (systemic) result else null, claim)
            // A timeout triggers the high-priority permission alert as well as the stop.
            if (systemic) { fatal = result; notify(getString(R.string.notif_stopped, result.reason)); if (result.code == "timeout") alertPermission(); break }

            // Pauza sa servera prekida partiju.
            if (prefs.paused) {
                paused = true
                notify(getString(R.string.notif_stopped, prefs.notice.ifEmpty { getString(R.string.status_paused) }))
                break
            }

            // Razmak između SMS-ova (po delu poruke) + nasumično kolebanje (0–1,5 s).
            delay(prefs.delaySec.coerceIn(1, 120) * 1_000L * result.parts.coerceAtLeast(1)
                + (0..1_500).random())
        }
        // After a fatal error or a pause, false makes the loop wait the full interval.
        if (fatal != null || paused) return false
        notify(getString(R.string.notif_waiting))
        // Puna partija znači da ih verovatno ima još.
        return msgs.length() >= prefs.batch
    }

    /** Telo potvrde za jednu poruku; claim se šalje ako postoji. */
    private fun ackBody(id: Int, r: SendResult, claim: String = ""): JSONObject {
        val o = JSONObject().put("id", id).put("status", if (r.ok) "sent" else "failed")
        if (claim.isNotEmpty()) o.put("claim", claim)
        if (!r.ok) {
            o.put("error", r.reason.ifEmpty { "slanje nije uspelo" })
            if (r.code.isNotEmpty()) o.put("code", r.code)
        }
        return o
    }

    private fun ack(id: Int, r: SendResult, fatal: SendResult? = null, claim: String = "") {
        val o = ackBody(id, r, claim)
        if (fatal != null) { o.put("fatal", fatal.reason); o.put("fatal_code", fatal.code) }
        queueAck(o)
        prefs.inflight = ""

        // Pokušaj odmah da se potvrde pošalju; pad ne briše red.
        try {
            // UnauthorizedException goes up to the loop. Other failures keep the queue for the
            // next round.
            flushAcks()
        } catch (e: UnauthorizedException) {
            throw e
        } catch (e: Exception) {
            prefs.netError = e.message ?: getString(R.string.err_connection)
        }
    }

    // Povratna javljanja koja nisu uspela — pamte se na uređaju i šalju u serijama.

    fun queueAck(obj: JSONObject) { synchronized(SmsService::class.java) {
            val q = try { JSONArray(prefs.acks) } catch (_: Exception) { JSONArray() }
            q.put(obj)
            prefs.acks = q.toString()
    }}

    /** Poruka prekinuta usred slanja javlja se kao neuspela sa nepoznatim ishodom. */
    private fun recoverInflight() {
        val raw = prefs.inflight
        if (raw.isEmpty()) return
        try {
            val o = JSONObject(raw)
            val id = o.optInt("id", 0)
            if (id > 0) queueAck(ackBody(id, SendResult(false, getString(R.string.err_interrupted), "unknown"),
                o.optString("claim", "")))
        } catch (_: Exception) {}
        // The mark is cleared even when it cannot be parsed.
        prefs.inflight = ""
    }


    /** Pošalji nagomilane potvrde; uspeh ih briše, pad zadržava za sledeći krug. */
    private fun flushAcks() {
        val raw = prefs.acks
        if (raw == "[]" || raw.isEmpty()) return
        val arr = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return

        // Uz partiju ide poslednja fatalna greška, ako je ima.
        val payload = JSONObject().put("results", arr)
        // The search runs from the end, so the latest fatal entry wins.
        for (k in arr.length() - 1 downTo 0) {
            val r = arr.optJSONObject(k)
            if (r?.has("fatal") == true) {
                payload.put("fatal", r.optString("fatal")); payload.put("fatal_code", r.optString("fatal_code")); break
            }
        }

        val res = Api.request(prefs, "POST", "/wp-json/smss/v1/ack", payload)
        Api.absorb(prefs, res)

        // Briše se samo poslati početak; potvrde dodate u međuvremenu ostaju.
        synchronized(SmsService::class.java) {
            // This removes only the first arr.length() entries, which relies on queueAck only
            // appending. For example, if 4 were sent and 2 were added meanwhile, cur has 6
            // entries and indices 4 and 5 are kept.
            val cur = try { JSONArray(prefs.acks) } catch (_: Exception) { JSONArray() }
            val remaining = JSONArray()
            for (k in arr.length() until cur.length()) remaining.put(cur.get(k))
            prefs.acks = remaining.toString()
        }
    }

    // ---------- DOLAZNE ----------

    private fun collectFromPhone() {
        SmsSync.collect(this)
    }

    /** Pošalji nagomilane izveštaje o isporuci. */
    private fun flushDeliveries() {
        val raw = prefs.deliveries
        if (raw == "[]" || raw.isEmpty()) return
        val arr = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return

        val res = Api.request(prefs, "POST", "/wp-json/smss/v1/delivery", JSONObject().put("results", arr))
        Api.absorb(prefs, res)

        // Izbaci tačno one koje su poslate.
        val sent = HashSet<String>()
        for (k in 0 until arr.length()) {
            arr.optJSONObject(k)?.let { sent.add(deliveryKey(it)) }
        }
        // Every writer of prefs.deliveries must hold this same monitor, or entries added in
        // between can be lost. All entries with a sent key are removed, including duplicates.
        synchronized(DeliveryReceiver::class.java) {
            val cur = try { JSONArray(prefs.deliveries) } catch (_: Exception) { JSONArray() }
            val keep = JSONArray()
            for (k in 0 until cur.length()) {
                val o = cur.optJSONObject(k) ?: continue
                if (deliveryKey(o) !in sent) keep.put(o)
            }
            prefs.deliveries = keep.toString()
        }
    }

    /**
     * Id, part, time and status together identify a delivery report.
     */
    private fun deliveryKey(o: JSONObject) =
        "${o.optInt("id")}|${o.optInt("part")}|${o.optLong("at")}|${o.optString("status")}"

    private fun flushInbox() {
        val raw = prefs.inbox
        if (raw == "[]" || raw.isEmpty()) return
        val arr = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return

        val body = JSONObject().put("messages", arr)
        val res = Api.request(prefs, "POST", "/wp-json/smss/v1/inbox", body)
        Api.absorb(prefs, res)

        // Iz bafera se brišu samo poruke čiji je ref server potvrdio.
        val confirmed = HashSet<String>()
        val refs = res.optJSONArray("refs")
        if (refs != null) for (k in 0 until refs.length()) {
            confirmed.add(refs.getString(k))
        }
        synchronized(SmsReceiver::class.java) {
            val cur = try { JSONArray(prefs.inbox) } catch (_: Exception) { JSONArray() }
            val keep = JSONArray()
            for (k in 0 until cur.length()) {
                val o = cur.getJSONObject(k)
                if (o.optString("ref") !in confirmed) keep.put(o)
            }
            prefs.inbox = keep.toString()
        }
    }

    // ---------- sam prenos jedne poruke ----------

    private class Sending(val total: Int) {
        var okParts = 0
        var failCode = Int.MIN_VALUE   // poslednji kod greške; MIN_VALUE dok nijedna nije stigla
        var finished = false
        var late = false               // čekanje je isteklo pre nego što su stigli svi izveštaji
        var reported = 0               // broj stiglih izveštaja o slanju
    }

    /** Pošalji jednu poruku i sačekaj izveštaje o slanju za sve delove. */
    private suspend fun sendSms(id: Int, to: String, text: String, claim: String): SendResult {
        val sm = try { smsManager() } catch (e: Exception) {
            return SendResult(
                false, "SmsManager: ${e.message}", "manager")
        }
        // total is at least 1, even if the split yields an empty list.
        val body: ArrayList<String> = sm.divideMessage(text)
            ?: return SendResult(
                false, getString(R.string.err_null_pdu), "null_pdu")
        val total = body.size.coerceAtLeast(1)
        // The action is unique per call, so sent reports of different messages never reach the
        // wrong receiver.
        val action = "rs.valrivik.SENT.${System.nanoTime()}"
        val sending = Sending(total)
        val result = CompletableDeferred<SendResult>()
        val handler = Handler(Looper.getMainLooper())

        fun outcome(): SendResult =
            if (sending.okParts >= total) SendResult(true, parts = total)
            else if (sending.okParts > 0) SendResult(false,
                getString(R.string.err_partial, sending.okParts, total, errorText(sending.failCode)), "partial", total)
            else SendResult(false, errorText(sending.failCode), errorCode(sending.failCode), total)

        val recv = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (sending.finished) return
                // Each part sends one report. RESULT_OK counts as sent, and any other code is kept
                // as the latest failure.
                if (resultCode == Activity.RESULT_OK) sending.okParts++
                else sending.failCode = resultCode
                sending.reported++
                if (sending.reported < total) return
                sending.finished = true
                try { unregisterReceiver(this) } catch (_: Exception) {}
                val out = outcome()
                // After the timeout, a second ack for the same id is queued with the real outcome.
                // The server therefore sees this id twice.
                if (sending.late) {
                    // Ishod je stigao posle isteka čekanja — javlja se naknadno.
                    queueAck(ackBody(id, out, claim))
                    return
                }
                result.complete(out)
            }
        }
        val filter = IntentFilter(action)
        // From API 33 on, the receiver is registered as not exported. The explicit package on the
        // intents keeps reports within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(recv, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(recv, filter)

        try {
            if (body.size > 1) {
                val sentPs = ArrayList<PendingIntent>()
                val delPs = ArrayList<PendingIntent>()
                for (i in body.indices) {
                    // Each part gets its own request code, so the parts get separate
                    // PendingIntents and send one report each.
                    sentPs.add(PendingIntent.getBroadcast(this, i, Intent(action).setPackage(packageName),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    delPs.add(DeliveryReceiver.pendingIntent(this, id, i, total, claim))
                }
                sm.sendMultipartTextMessage(to, null, body, sentPs, delPs)
            } else {
                sm.sendTextMessage(to, null, text,
                    PendingIntent.getBroadcast(this, 0, Intent(action).setPackage(packageName),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                    DeliveryReceiver.pendingIntent(this, id, 0, 1, claim))
            }
        } catch (e: Exception) {
            sending.finished = true
            try { unregisterReceiver(recv) } catch (_: Exception) {}
            return SendResult(false, "${getString(R.string.err_generic, 0)}: ${e.message}", "exception", total)
        }

        // Čeka se 60 s + 30 s po delu poruke.
        // A stopped service cancels the wait; the receiver is unregistered before the
        // cancellation goes on.
        val outcome = try { withTimeoutOrNull(60_000L + 30_000L * total) { result.await() } }
            catch (e: CancellationException) { sending.finished = true; try { unregisterReceiver(recv) } catch (_: Exception) {}; throw e }
        if (outcome != null) return outcome

        // The check runs on the main looper, the same thread as onReceive, so testing finished and
        // setting late cannot interleave with an arriving report. Either the receiver has already
        // finished, or every later report sees late = true.
        val checked = CompletableDeferred<Unit>()
        handler.post {
            if (sending.finished) {
                checked.complete(Unit)
            } else {
                sending.late = true
                // Prijemnik ostaje registrovan još 30 min da kasni izveštaji ne propadnu.
                handler.postDelayed({
                    if (!sending.finished) { sending.finished = true; try { unregisterReceiver(recv) } catch (_: Exception) {} }
                }, 30 * 60_000L)
                checked.complete(Unit)
            }
        }
        try { checked.await() }
        catch (e: CancellationException) { sending.finished = true; try { unregisterReceiver(recv) } catch (_: Exception) {}; throw e }
        // The result can complete between the timeout and the posted check. In that case the real
        // outcome is returned at the end instead of a timeout.
        if (!result.isCompleted) {
            // If some parts succeeded, the code is "partial". If some failed, it is "unknown". If
            // no report arrived at all, it is "timeout", which counts as systemic.
            return if (sending.okParts > 0) SendResult(false,
                getString(R.string.err_partial, sending.okParts, total, getString(R.string.err_timeout)), "partial", total)
            else if (sending.failCode != Int.MIN_VALUE) SendResult(false,
                getString(R.string.err_parts_unknown, errorText(sending.failCode)), "unknown", total)
            else SendResult(false, getString(R.string.err_timeout), "timeout", total)
        }
        return result.await()
    }

    /** SmsManager za izabrani SIM, inače podrazumevani. */
    private fun smsManager(): SmsManager {
        val sub = prefs.simId
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = getSystemService(SmsManager::class.java)
            // A negative simId means no SIM is chosen, so the default manager is used.
            if (sub >= 0) base.createForSubscriptionId(sub) else base
        } else {
            @Suppress("DEPRECATION")
            if (sub >= 0) SmsManager.getSmsManagerForSubscriptionId(sub) else SmsManager.getDefault()
        }
    }

    private fun errorText(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF      -> getString(R.string.err_radio_off)
        SmsManager.RESULT_ERROR_NULL_PDU       -> getString(R.string.err_null_pdu)
        SmsManager.RESULT_ERROR_NO_SERVICE     -> getString(R.string.err_no_service)
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> getString(R.string.err_limit)
        else                                   -> getString(R.string.err_generic, code)
    }

    /**
     * Unknown codes map to generic_<code>, which never counts as systemic.
     */
    private fun errorCode(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF      -> "radio_off"
        SmsManager.RESULT_ERROR_NULL_PDU       -> "null_pdu"
        SmsManager.RESULT_ERROR_NO_SERVICE     -> "no_service"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "limit"
        else                                   -> "generic_$code"
    }

    /** Samo globalna infrastruktura zaustavlja red; jednokratne greške se samo javljaju i ide se dalje. */
    private fun isSystemic(code: String): Boolean =
        code == "no_service" || code == "radio_off" || code == "limit" || code == "timeout"

    // ---------- obaveštenje (stalno u zaglavlju) ----------

    private var quietShown = false

    private fun notification(text: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("valrivik", getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW) // tiho, ali stalno u zaglavlju
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
        // Request code 0 keeps this intent separate from the alert's request code 1.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, "valrivik")
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun alertPermission() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(
            NotificationChannel("valrivik_alert", getString(R.string.notif_alert_channel),
                NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // Id 2 keeps the alert apart from the foreground notification with id 1.
        nm.notify(2, NotificationCompat.Builder(this, "valrivik_alert")
            .setContentTitle(getString(R.string.notif_permission_title))
            .setContentText(getString(R.string.notif_permission_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.notif_permission_text)))
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    /** Obaveštenje se osvežava samo kad se tekst zaista promeni (bez treptanja). */
    private fun notify(text: String) {
        // shownText starts empty, so the first notify always updates even though startForeground
        // already showed text.
        if (text == shownText) return
        shownText = text
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1, notification(text))
    }
}
