package rs.valrivik

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.Closeable
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections

import com.android.internal.telephony.ISms

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.util.ReflectionHelpers

/** Test helpers: the site stand-in of stubs/ as a process, the main looper, the radio, the screen. */

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs `python3 stubs/site.py` on a free loopback port with the given settings and code. */
class SiteStandIn(settings: JSONObject = JSONObject(), val code: String = "123456") : Closeable {
    private val file = File.createTempFile("site", ".json").apply { writeText(settings.toString()) }
    private val process = ProcessBuilder("python3", "stubs/site.py", "--port", "0", "--code", code,
        "--config", file.path).redirectErrorStream(true).start()
    /** One line for each call that the stand-in took. */
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    val url: String

    init {
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("the site stand-in did not start")
        url = Regex("http://\\S+").find(first)!!.value
        Thread { out.forEachLine { println("site: $it"); lines.add(it) } }.apply { isDaemon = true }.start()
    }

    /** Pairs Prefs with the stand-in the way the pairing form does. */
    fun pair(prefs: Prefs) {
        prefs.baseUrl = url
        prefs.token = Api.request(prefs, "POST", "/wp-json/smss/v1/pair", JSONObject().put("code", code)).getString("token")
    }

    fun await(text: String): String {
        idleUntil { lines.toList().any { text in it } }
        return lines.toList().first { text in it }
    }

    override fun close() { process.destroy(); file.delete() }
}

fun queue(vararg phones: String) = JSONObject().put("site", "Test site").put("config", JSONObject().put("delay", 1))
    .put("queue", JSONArray(phones.map { JSONObject().put("phone", it).put("message", "Poruka za $it") }))

/** Runs the main looper until cond holds; fails after the timeout. */
fun idleUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Plays the phone's radio: answers each SMS that the app hands to SmsManager with a sent report. */
fun radio(ctx: Context, result: Int, sent: MutableList<String>, until: () -> Boolean) {
    val sm = shadowOf(ctx.getSystemService(SmsManager::class.java))
    idleUntil(60_000) {
        sm.lastSentTextMessageParams?.let {
            sm.clearLastSentTextMessageParams()
            sent.add("${it.destinationAddress}: ${it.text}")
            it.sentIntent.send(ctx, result, null)
        }
        until()
    }
}

/** A phone that has SMS (the system's SMS service answering with defaults), with these permissions granted. */
fun phoneWith(vararg permissions: String) {
    val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
        ReflectionHelpers.defaultValueForType(m.returnType.name)
    }
    ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", sms)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    shadowOf(app).grantPermissions(*permissions)
}

/** Two active SIM cards, ids 1 and 2, the system's default SMS card being `default`. */
fun twoSims(default: Int) {
    val sims = (1..2).map {
        ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(it).setSimSlotIndex(it - 1)
            .setDisplayName("SIM $it").setCarrierName("Operator $it").buildSubscriptionInfo()
    }
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*sims.toTypedArray())
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(default)
}

/** Every text on the screen, buttons included. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun click(root: View, label: String) {
    val views = ArrayList<View>()
    root.findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT)
    views.first { (it as TextView).text == label }.performClick()
}

fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** Digits as swapped semi-octets, as 3GPP PDUs carry addresses. */
fun bcd(d: String) = (if (d.length % 2 == 1) d + "F" else d).chunked(2).joinToString("") { "${it[1]}${it[0]}" }

const val SCTS = "62216121000000" // 2026-12-16 12:00:00 UTC

/** An SMS-STATUS-REPORT PDU (no SMSC) with the given TP-Status. */
fun statusReport(status: Int) = hex("0006010C91" + bcd("381601111111") + SCTS + SCTS + "%02X".format(status))

/** An SMS-DELIVER PDU in UCS-2; part/total > 0 add a concatenation header. */
fun deliver(from: String, text: String, part: Int = 0, total: Int = 0): ByteArray {
    val udh = if (total > 0) "0500032A%02X%02X".format(total, part) else ""
    val ud = udh + text.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
    return hex("00" + (if (total > 0) "44" else "04") + "%02X91".format(from.length) + bcd(from) +
        "0008" + SCTS + "%02X".format(ud.length / 2) + ud)
}
