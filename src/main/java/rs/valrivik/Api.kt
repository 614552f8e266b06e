package rs.valrivik

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object Api {
    /**
     * Cleans up a typed site address: removes spaces, keeps an explicit
     * http:// or https:// scheme (https:// when none is given), lowercases
     * the host and strips WordPress admin/REST/login paths.
     */
    fun normalizeUrl(raw: String): String {
        val s = raw.trim().replace(" ", "")
        if (s.isEmpty()) return ""
        val scheme = if (s.startsWith("https://", true)) "https://"
                     else if (s.startsWith("http://", true)) "http://"
                     else "https://"
        val rest = s.replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")
        val slash = rest.indexOf('/')
        val host = (if (slash >= 0) rest.substring(0, slash) else rest).lowercase()
        // Addresses copied from the admin area carry "/wp-admin/…" and similar;
        // such a path is never the site base, so drop it.
        var path = if (slash >= 0) rest.substring(slash) else ""
        val admin = Regex("/(wp-admin|wp-json|wp-login\\.php).*$", RegexOption.IGNORE_CASE)
        path = path.replace(admin, "").trimEnd('/')
        return scheme + host + path
    }

    /**
     * method + path relative to prefs.baseUrl.
     * body != null → sent as JSON. Throws UnauthorizedException when the
     * device is unpaired (or on a 401 "rest_forbidden"), ApiException on other
     * HTTP errors, IOException on network failure.
     */
    fun request(prefs: Prefs, method: String, path: String, body: JSONObject? = null): JSONObject {
        val url = URL(prefs.baseUrl.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                if (prefs.token.isNotEmpty()) {
                    setRequestProperty("X-Device-Token", prefs.token)
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                /** Clear words instead of the internal Android message
                 *  ("Cleartext HTTP traffic ... not permitted") nobody would
                 *  decipher. */
                if ((e.message ?: "").contains("Cleartext", true)) {
                    throw ApiException(if (prefs.lang == "")
                        "Adresa sajta mora da pocinje sa https:// (Android ne dozvoljava http://)."
                    else "The site address must start with https:// (Android does not allow http://).")
                }
                throw e
            }
            val text = if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                val errText = conn.errorStream?.bufferedReader()?.readText() ?: ""
                val je = try { JSONObject(errText) } catch (e: Exception) { null }
                val msg = je?.optString("message", "HTTP $code") ?: "HTTP $code"
                val errCode = je?.optString("code", "") ?: ""
                // An unpaired device, or a 401 from the REST permission check, is unauthorized
                if (errCode == "smss_unpaired" || (code == 401 && errCode == "rest_forbidden")) {
                    throw UnauthorizedException(msg)
                }
                throw ApiException(msg)
            }
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** Store server config/stats/version/notice/pause into prefs. */
    fun absorb(prefs: Prefs, json: JSONObject) {
        json.optJSONObject("config")?.let {
            prefs.intervalSec = it.optInt("interval", prefs.intervalSec)
            prefs.delaySec = it.optInt("delay", prefs.delaySec)
            prefs.batch = it.optInt("batch", prefs.batch)
            prefs.quietTo = it.optInt("quiet_to", prefs.quietTo)
        }
        json.optJSONObject("stats")?.let {
            prefs.statToday = it.optInt("danas", 0)
            prefs.statMonth = it.optInt("mesec", 0)
            prefs.statYear = it.optInt("godina", 0)
            prefs.queue = it.optInt("red", 0)
            prefs.statReceived = it.optInt("primljeno", 0)
            prefs.statDelivered = it.optInt("isporuceno", 0)
        }
        json.optString("site").takeIf { it.isNotEmpty() }?.let { prefs.siteName = it }
        // Phone language follows the server's language code
        json.optString("lang").takeIf { it.isNotEmpty() }?.let { prefs.lang = it }
        json.optJSONObject("app")?.let { a ->
            prefs.appVersion = a.optInt("code", 0)
            prefs.appUrl = a.optString("url", "")
            prefs.appName = a.optString("name", "")
        }
        // Server reached — remember and clear any lingering error
        prefs.lastSync = System.currentTimeMillis()
        prefs.netError = ""
        // notice/paused are only touched when the server sends them
        if (json.has("notice")) prefs.notice = json.optString("notice", "")
        if (json.has("paused")) prefs.paused = json.optInt("paused", 0) == 1
        // "quiet" may come as boolean, number or string; "quiet_until" is kept only while quiet
        if (json.has("quiet")) {
            val q = json.opt("quiet")
            prefs.quiet = (q as? Boolean) ?: (q is Number && q.toInt() != 0)
                || (q?.toString() == "true" || q?.toString() == "1")
            prefs.quietUntil = if (prefs.quiet) json.optString("quiet_until", "") else ""
        }
    }
}
