/*
 * Robolectric tests drive SmsService against a SiteStandIn and check five behaviours: the
 * foreground notification, sending a queue and acking it, stopping a batch after repeated
 * failures, recovering a message left in flight, and dropping the pairing after rejected pulls.
 * Most tests pair Prefs with the site, grant SEND_SMS, start the service, and then wait on
 * preference values or on lines in the site log instead of fixed delays.
 */
package rs.valrivik

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.telephony.SmsManager

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest {
    private val prefs = Prefs(app)
    /**
     * Every controller a test builds is kept here so that stop() destroys it after the test; the
     * in-flight test removes one early so it can destroy it mid-test.
     */
    private val services = ArrayList<ServiceController<SmsService>>()

    private fun start(): SmsService =
        Robolectric.buildService(SmsService::class.java).also { services.add(it) }.create().startCommand(0, 1).get()

    @After fun stop() = services.forEach { it.destroy() }

    @Test fun showsTheOngoingNotification() {
        // Only create() runs here, with no start command, so the ongoing notification must already
        // be in the foreground after creation.
        val n = shadowOf(Robolectric.buildService(SmsService::class.java).also { services.add(it) }.create().get())
            .lastForegroundNotification
        assertEquals("Čeka poruke sa sajta", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notif, n.smallIcon.resId)
    }

    @Test fun sendsTheQueueAndAcksEachResultWithItsClaim(): Unit = SiteStandIn(queue("+3811", "+3812", "+3813")).use { site ->
        site.pair(prefs)
        phoneWith(Manifest.permission.SEND_SMS)
        val sent = ArrayList<String>()
        // Every send reports RESULT_OK, and the wait ends once the site has logged three sent
        // statuses, one for each queued number.
        radio(start(), Activity.RESULT_OK, sent) { site.lines.count { "status=sent" in it } == 3 }
        assertEquals(listOf("+3811: Poruka za +3811", "+3812: Poruka za +3812", "+3813: Poruka za +3813"), sent)
        val acks = site.lines.filter { it.startsWith("POST ack") }.joinToString()
        // Each ack must carry its id together with a claim token, and no ack may be reported as
        // stale.
        assertTrue(acks, Regex("id=1 claim=\\w+ status=sent").containsMatchIn(acks))
        assertFalse(acks, "stale" in acks)
    }

    @Test fun threeSystemicFailuresStopTheBatchWithFatal(): Unit = SiteStandIn(queue("+3811", "+3812", "+3813", "+3814")).use { site ->
        site.pair(prefs)
        phoneWith(Manifest.permission.SEND_SMS)
        val sent = ArrayList<String>()
        // Every send fails with no service, so only three of the four messages go out before the
        // batch reports fatal_code=no_service.
        radio(start(), SmsManager.RESULT_ERROR_NO_SERVICE, sent) { site.lines.any { "fatal_code=no_service" in it } }
        assertEquals(3, sent.size)
        assertTrue(site.await("fatal=").contains("id=3 claim=\\w+ status=failed code=no_service".toRegex()))
        assertEquals("Nema mreže", prefs.lastError)
    }

    @Test fun aMessageLeftInFlightIsAckedAsUnknownAfterARestart(): Unit = SiteStandIn(queue("+3811")).use { site ->
        site.pair(prefs)
        phoneWith(Manifest.permission.SEND_SMS)
        start()
        idleUntil { prefs.inflight.isNotEmpty() }
        services.removeAt(0).destroy() // the process is killed before the sent report comes
        // This waits until no receiver for an rs.valrivik.SENT. action is still registered, so the
        // destroyed service cannot take the sent report after the restart.
        idleUntil { shadowOf(app).registeredReceivers.none { r -> r.intentFilter.actionsIterator().asSequence().any { it.startsWith("rs.valrivik.SENT.") } } }
        start()
        site.await("status=failed code=unknown")
        // Once the message is acked as unknown, the in-flight record is cleared.
        assertEquals("", prefs.inflight)
    }

    @Test fun threeRejectionsInARowClearThePairing(): Unit = SiteStandIn().use { site ->
        prefs.baseUrl = site.url
        prefs.token = "revoked"
        phoneWith(Manifest.permission.SEND_SMS)
        // The first two rejected runs only raise unpairedStreak, and the device stays paired; the
        // third run stops the service and clears the pairing.
        for (round in 1..2) {
            start()
            idleUntil { prefs.unpairedStreak == round }
            assertTrue(prefs.paired)
        }
        val service = start()
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertFalse(prefs.paired)
        idleUntil { site.lines.count { it.startsWith("GET pull 401") } == 3 }
    }
}
