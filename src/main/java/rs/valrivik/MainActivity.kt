package rs.valrivik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.DateFormat
import java.util.Date

import org.json.JSONObject

/**
 * Pocetni ekran: uparivanje sa sajtom, a posle toga stanje gateway-a
 * (veza, statistika, SIM, dozvole, azuriranje, odjava). Ekran se gradi u kodu.
 */
class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var root: LinearLayout
    private var lang = ""
    private val handler = Handler(Looper.getMainLooper())

    // Dok je ekran otvoren, stanje se osvezava svake 2 s.
    private val tick = object : Runnable {
        override fun run() {
            if (prefs.paired) show()
            handler.postDelayed(this, 2_000L)
        }
    }

    override fun attachBaseContext(base: Context) {
        lang = Prefs(base).lang
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        val pad = (16 * resources.displayMetrics.density).toInt()
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        if (prefs.paired) startGateway()
        show()
        handler.postDelayed(tick, 2_000L)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        show()
    }

    private fun show() {
        // Sajt je promenio jezik: ekran se pravi ponovo na novom jeziku.
        if (prefs.lang != lang) { recreate(); return }
        if (prefs.paired) showStatus() else showPairing()
    }

    private fun startGateway() {
        ContextCompat.startForegroundService(this, Intent(this, SmsService::class.java))
    }

    // ---------- uparivanje ----------

    private fun showPairing() {
        if (root.findViewWithTag<EditText>(R.string.pair_url) != null) return
        root.removeAllViews()
        text(getString(R.string.pair_title), 20f)
        text(getString(R.string.pair_help))
        text(getString(R.string.pair_url))
        val url = EditText(this).apply {
            tag = R.string.pair_url
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(prefs.baseUrl)
        }
        root.addView(url)
        text(getString(R.string.pair_code))
        val code = EditText(this).apply { hint = getString(R.string.pair_code_hint) }
        root.addView(code)
        val msg = text("")
        button(getString(R.string.pair_button)) { pair(url.text.toString(), code.text.toString(), msg, it) }
    }

    private fun pair(rawUrl: String, rawCode: String, msg: TextView, btn: Button) {
        val base = Api.normalizeUrl(rawUrl)
        val code = rawCode.trim()
        if (base.isEmpty() || code.isEmpty()) { msg.text = getString(R.string.pair_invalid); return }
        msg.text = getString(R.string.pair_connecting)
        btn.isEnabled = false
        Thread {
            val error = try {
                // Api.request cita adresu iz Prefs; token vazi tek kad ga sajt izda.
                prefs.token = ""
                prefs.baseUrl = base
                val res = Api.request(prefs, "POST", "/wp-json/smss/v1/pair", JSONObject().put("code", code))
                val token = res.optString("token", "")
                if (token.isEmpty()) throw ApiException(res.optString("message", getString(R.string.err_connection)))
                prefs.token = token
                Api.absorb(prefs, res)
                null
            } catch (e: Exception) {
                e.message ?: getString(R.string.err_connection)
            }
            runOnUiThread {
                if (error == null) { startGateway(); show() }
                else { msg.text = error; btn.isEnabled = true }
            }
        }.start()
    }

    // ---------- stanje ----------

    private fun showStatus() {
        root.removeAllViews()
        text(prefs.siteName.ifEmpty { prefs.baseUrl }, 20f)
        val state = when {
            prefs.netError.isNotEmpty() -> getString(R.string.status_offline, prefs.netError)
            prefs.paused -> getString(R.string.status_paused) + ": " +
                prefs.notice.ifEmpty { getString(R.string.status_paused_hint) }
            prefs.quiet -> getString(R.string.status_quiet, prefs.quietUntilText, prefs.queue)
            prefs.lastSync > 0 -> getString(R.string.status_connected)
            else -> ""
        }
        if (state.isNotEmpty()) text(state)
        text(if (prefs.lastSync > 0) getString(R.string.status_last_check,
                DateFormat.getDateTimeInstance().format(Date(prefs.lastSync)))
            else getString(R.string.status_never))
        listOf(R.string.stat_today to prefs.statToday, R.string.stat_month to prefs.statMonth,
            R.string.stat_year to prefs.statYear, R.string.stat_queue to prefs.queue,
            R.string.stat_received to prefs.statReceived, R.string.stat_delivered to prefs.statDelivered)
            .forEach { (id, n) -> text(getString(id, n)) }
        if (prefs.lastError.isNotEmpty()) text(prefs.lastError)

        val missing = missingPermissions()
        if (missing.isNotEmpty()) {
            text(getString(R.string.perm_missing))
            button(getString(R.string.perm_allow)) { requestPermissions(missing, 1) }
        }
        val sims = Sims.list(this)
        if (sims.size > 1) {
            text(getString(R.string.row_sim, prefs.simLabel.ifEmpty { getString(R.string.sim_choose) }))
            button(getString(R.string.btn_change)) { chooseSim(sims) }
        }
        if (prefs.appVersion > ownVersion()) {
            text(getString(R.string.update_available, prefs.appName))
            button(getString(R.string.update_button)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prefs.appUrl)))
            }
        }
        button(getString(R.string.btn_logout)) { confirmLogout() }
    }

    private fun missingPermissions(): Array<String> {
        val all = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) all.add(Manifest.permission.POST_NOTIFICATIONS)
        return all.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()
    }

    /** Podrazumevana SMS kartica sistema se nudi prva. */
    private fun chooseSim(sims: List<SimInfo>) {
        val def = Sims.defaultId()
        val sorted = sims.sortedBy { if (it.id == def) 0 else 1 }
        AlertDialog.Builder(this)
            .setTitle(R.string.sim_choose)
            .setItems(sorted.map { it.label }.toTypedArray()) { _, i ->
                prefs.simId = sorted[i].id
                prefs.simLabel = sorted[i].label
                show()
            }
            .show()
    }

    private fun ownVersion(): Long {
        val info = packageManager.getPackageInfo(packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_title)
            .setMessage(R.string.logout_body)
            .setPositiveButton(R.string.logout_confirm) { _, _ ->
                stopService(Intent(this, SmsService::class.java))
                prefs.clear()
                show()
            }
            .setNegativeButton(R.string.logout_cancel, null)
            .show()
    }

    // ---------- pomocne ----------

    private fun text(s: String, size: Float = 16f): TextView =
        TextView(this).apply { text = s; textSize = size; setPadding(0, 8, 0, 8) }.also { root.addView(it) }

    private fun button(label: String, onClick: (Button) -> Unit): Button =
        Button(this).apply { text = label; setOnClickListener { onClick(this) } }.also { root.addView(it) }
}
