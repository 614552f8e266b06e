/*
 * Stores the app's settings, counters, queues and status messages in one private SharedPreferences
 * file, with one typed property per key. Each getter returns a fixed default when its key is
 * unset, and string getters also turn a null into that default. Most setters write with apply(),
 * which updates memory at once and saves to disk in the background. The acks and inflight setters
 * use commit() instead. saveArchive writes the inbox, the last SMS date and the last SMS id in a
 * single edit, and clear() resets every key.
 */
package rs.valrivik

import android.content.Context
import java.util.Locale

/** Trajno stanje aplikacije u SharedPreferences-u. */
class Prefs(ctx: Context) {
    /**
     * Every Prefs instance opens the same private "valrivik" file, so all instances share one stored
     * state.
     */
    private val sp = ctx.getSharedPreferences("valrivik", Context.MODE_PRIVATE)

    /**
     * The default is an empty string, which counts as not set: paired needs both this value and
     * token to be non-empty.
     */
    var baseUrl: String
        get() = sp.getString("url", "") ?: ""
        set(v) = sp.edit().putString("url", v).apply()
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()
    var siteName: String
        get() = sp.getString("site", "") ?: ""
        set(v) = sp.edit().putString("site", v).apply()
    /**
     * An unset value reads as 60. The setter stores any Int unchanged, including zero or negative
     * values.
     */
    var intervalSec: Int
        get() = sp.getInt("interval", 60)
        set(v) = sp.edit().putInt("interval", v).apply()
    var delaySec: Int
        get() = sp.getInt("delay", 3)
        set(v) = sp.edit().putInt("delay", v).apply()
    var batch: Int
        get() = sp.getInt("batch", 10)
        set(v) = sp.edit().putInt("batch", v).apply()

    // Statistika.
    var statToday: Int
        get() = sp.getInt("s_today", 0)
        set(v) = sp.edit().putInt("s_today", v).apply()
    var statMonth: Int
        get() = sp.getInt("s_month", 0)
        set(v) = sp.edit().putInt("s_month", v).apply()
    var statYear: Int
        get() = sp.getInt("s_year", 0)
        set(v) = sp.edit().putInt("s_year", v).apply()
    var queue: Int
        get() = sp.getInt("s_queue", 0)
        set(v) = sp.edit().putInt("s_queue", v).apply()
    var lastSync: Long
        get() = sp.getLong("sync", 0L)
        set(v) = sp.edit().putLong("sync", v).apply()

    // ID kartice za slanje + oznaka za prikaz. -1 znači da SIM nije izabran.
    var simId: Int
        get() = sp.getInt("sim_id", -1)
        set(v) = sp.edit().putInt("sim_id", v).apply()
    var simLabel: String
        get() = sp.getString("sim_label", "") ?: ""
        set(v) = sp.edit().putString("sim_label", v).apply()

    // Ažuriranje aplikacije. Prazno = nema dostupnog ažuriranja.
    var appVersion: Int
        get() = sp.getInt("app_version", 0)
        set(v) = sp.edit().putInt("app_version", v).apply()
    var appUrl: String
        get() = sp.getString("app_url", "") ?: ""
        set(v) = sp.edit().putString("app_url", v).apply()
    var appName: String
        get() = sp.getString("app_name", "") ?: ""
        set(v) = sp.edit().putString("app_name", v).apply()

    /**
     * This key is also written by saveArchive, so the setter and saveArchive both change the same
     * stored value.
     */
    var lastSmsId: Long
        get() = sp.getLong("last_sms_id", 0L)
        set(v) = sp.edit().putLong("last_sms_id", v).apply()
    /**
     * The default "[]" makes an unset value read as an empty JSON array rather than an empty
     * string.
     */
    var seenIn: String
        get() = sp.getString("seen_in", "[]") ?: "[]"
        set(v) = sp.edit().putString("seen_in", v).apply()
    // Upisuje inbox, datum i ID poslednjeg SMS-a u jednoj izmeni.
    fun saveArchive(inbox: String, date: Long, id: Long) {
        // All three puts share one editor, so the in-memory state never shows a new inbox next to
        // an old date or id.
        sp.edit().putString("inbox", inbox).putLong("last_sms_date", date).putLong("last_sms_id", id).apply()
    }
    var lastSmsDate: Long
        get() = sp.getLong("last_sms_date", 0L)
        set(v) = sp.edit().putLong("last_sms_date", v).apply()

    // Red isporuka (JSON niz).
    var deliveries: String
        get() = sp.getString("deliveries", "[]") ?: "[]"
        set(v) = sp.edit().putString("deliveries", v).apply()

    // Red dolaznih SMS-ova (JSON niz).
    var inbox: String
        get() = sp.getString("inbox", "[]") ?: "[]"
        set(v) = sp.edit().putString("inbox", v).apply()

    // Upisuje se sinhrono (commit).
    var acks: String
        get() = sp.getString("acks", "[]") ?: "[]"
        set(v) {
            // commit() blocks until the value reaches disk. Its boolean result is dropped here.
            sp.edit().putString("acks", v).commit()
        }

    var unpairedStreak: Int
        get() = sp.getInt("unpaired_streak", 0)
        set(v) = sp.edit().putInt("unpaired_streak", v).apply()

    var statDelivered: Int
        get() = sp.getInt("s_deliv", 0)
        set(v) = sp.edit().putInt("s_deliv", v).apply()
    var statReceived: Int
        get() = sp.getInt("s_recv", 0)
        set(v) = sp.edit().putInt("s_recv", v).apply()

    var lang: String
        get() = sp.getString("lang", "") ?: ""
        set(v) = sp.edit().putString("lang", v).apply()

    var paused: Boolean
        get() = sp.getBoolean("paused", false)
        set(v) = sp.edit().putBoolean("paused", v).apply()

    var quiet: Boolean
        get() = sp.getBoolean("quiet", false)
        set(v) = sp.edit().putBoolean("quiet", v).apply()

    var quietUntil: String
        get() = sp.getString("quiet_until", "") ?: ""
        set(v) = sp.edit().putString("quiet_until", v).apply()
    /**
     * The default hour is 8. quietUntilText formats it as two digits, so 8 shows as "08:00" while
     * quietUntil is empty.
     */
    var quietTo: Int
        get() = sp.getInt("quiet_to", 8)
        set(v) = sp.edit().putInt("quiet_to", v).apply()

    // Ako quietUntil nije postavljeno, prikazuje se quietTo kao "HH:00".
    val quietUntilText: String
        get() = if (quietUntil.isEmpty()) String.format(Locale.US, "%02d:00", quietTo) else quietUntil

    var lastError: String
        get() = sp.getString("err", "") ?: ""
        set(v) = sp.edit().putString("err", v).apply()

    var notice: String
        get() = sp.getString("notice", "") ?: ""
        set(v) = sp.edit().putString("notice", v).apply()

    var netError: String
        get() = sp.getString("net_err", "") ?: ""
        set(v) = sp.edit().putString("net_err", v).apply()

    // Upisuje se sinhrono (commit).
    var inflight: String
        get() = sp.getString("inflight", "") ?: ""
        set(v) {
            // This is written synchronously, like acks. Unlike the queue properties, its default
            // is an empty string, not "[]".
            sp.edit().putString("inflight", v).commit()
        }

    /**
     * Clearing either token or baseUrl makes this false.
     */
    val paired: Boolean get() = token.isNotEmpty() && baseUrl.isNotEmpty()

    /**
     * Removes every key, so each getter then returns its default, for example simId -1,
     * intervalSec 60 and deliveries "[]".
     */
    fun clear() = sp.edit().clear().apply()
}
