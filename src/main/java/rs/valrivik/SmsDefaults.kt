package rs.valrivik

import android.telephony.SubscriptionManager

/** Omotač za podrazumevanu SMS karticu sistema. */
internal object SmsDefaults {
    /**
     * Sims.defaultId catches any exception thrown by this call.
     */
    fun defaultSmsSubscriptionId(): Int {
        return SubscriptionManager.getDefaultSmsSubscriptionId()
    }
}
