package rs.valrivik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/** Pristup SIM karticama uređaja. */
object Sims {

    fun hasPermission(ctx: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Aktivne kartice; prazan spisak ako nema dozvole ili dođe do greške. */
    fun list(ctx: Context): List<SimInfo> {
        // Without READ_PHONE_STATE the subscription list is not queried at all.
        if (!hasPermission(ctx)) return emptyList()
        return try {
            val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // The platform may return null here; that is treated as no active cards.
            val subs = sm.activeSubscriptionInfoList ?: return emptyList()
            subs.map { s ->
                val carrier = s.carrierName?.toString() ?: ""
                val display = s.displayName?.toString() ?: ""
                // Reading the number can throw, so a failure gives "" instead of dropping the
                // card.
                val number = try { s.number ?: "" } catch (e: Exception) { "" }
                SimInfo(
                    id = s.subscriptionId,
                    slot = s.simSlotIndex + 1,
                    label = listOf(display, carrier)
                        .filter { it.isNotBlank() }
                        .distinct()
                        .joinToString(" · ")
                        .ifBlank { "SIM ${s.simSlotIndex + 1}" },
                    number = number
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun slots(ctx: Context): Int {
        return try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // activeModemCount exists from API 30; older versions use phoneCount. Any failure
            // counts as one slot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tm.activeModemCount
            } else {
                @Suppress("DEPRECATION")
                tm.phoneCount
            }
        } catch (e: Exception) { 1 }
    }

    /** Više slotova, a bez dozvole se ne zna koja je kartica aktivna. */
    fun unknown(ctx: Context): Boolean {
        return !hasPermission(ctx) && slots(ctx) > 1
    }

    /** Kartica izabrana za slanje, ili null ako nije izabrana ili nije aktivna. */
    fun selected(ctx: Context): SimInfo? {
        val id = Prefs(ctx).simId
        if (id < 0) return null
        return list(ctx).firstOrNull { it.id == id }
    }

    /** Da li je izabrana kartica aktivna; bez dozvole važi samo na uređaju sa jednim slotom. */
    fun selectedActive(ctx: Context): Boolean {
        if (!hasPermission(ctx)) return slots(ctx) <= 1
        val active = list(ctx)
        // An empty list, including one caused by an error, is treated as active.
        if (active.isEmpty()) return true
        val wantedId = Prefs(ctx).simId
        // Without a chosen card (-1), it passes only when exactly one card is active.
        return if (wantedId >= 0) active.any { it.id == wantedId } else active.size == 1
    }

    /** Da li je data kartica dozvoljena za slanje. */
    fun allows(ctx: Context, subId: Int): Boolean {
        return if (!hasPermission(ctx)) {
            slots(ctx) <= 1
        } else if (list(ctx).size <= 1) {
            true
        } else {
            val wantedId = Prefs(ctx).simId
            wantedId >= 0 && subId == wantedId
        }
    }

    /** Podrazumevana SMS kartica sistema, ili -1 ako se ne može pročitati. */
    @Suppress("NewApi")
    fun defaultId(): Int {
        // Any failure gives INVALID_SUBSCRIPTION_ID, so callers get -1 instead of an exception.
        return try {
            SmsDefaults.defaultSmsSubscriptionId()
        } catch (e: Exception) {
            SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
    }
}
