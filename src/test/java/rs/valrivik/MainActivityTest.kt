package rs.valrivik

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = Prefs(app)

    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun screen(a: Activity) = texts(a.window.decorView)
    private fun tap(a: Activity, label: String) { click(a.window.decorView, label); shadowOf(Looper.getMainLooper()).idle() }
    private fun fields(a: Activity) = a.window.decorView.touchables.filterIsInstance<EditText>()
    private fun paired() { prefs.baseUrl = "https://example.org"; prefs.token = "t"; prefs.siteName = "Prodavnica" }

    @Test fun pairsWithTheSiteAndShowsItsStatus(): Unit = SiteStandIn(queue("+3811", "+3812", "+3813")).use { site ->
        val a = open()
        val (url, code) = fields(a)
        url.setText(" ${site.url} /wp-admin/index.php ")
        code.setText(site.code)
        tap(a, "Upari")
        idleUntil { "Test site" in screen(a) }
        assertEquals(site.url, prefs.baseUrl)
        assertTrue(prefs.token.isNotEmpty())
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(screen(a).containsAll(listOf("U redu: 3", "Danas poslato: 0", "Povezano")))
    }

    @Test fun refusesAnEmptyCodeAndShowsTheSitesRefusal(): Unit = SiteStandIn().use { site ->
        val a = open()
        val (url, code) = fields(a)
        url.setText(site.url)
        tap(a, "Upari")
        assertTrue("Upišite adresu sajta i kod." in screen(a))
        code.setText("000000")
        tap(a, "Upari")
        idleUntil { "Wrong pairing code." in screen(a) }
        site.await("POST pair 403 refused")
        assertEquals(1, site.lines.size)
        assertFalse(prefs.paired)
    }

    @Test fun statusFollowsTheSiteWhileTheScreenIsOpen() {
        paired()
        prefs.statToday = 4
        prefs.netError = "timeout"
        val a = open()
        assertTrue(screen(a).containsAll(listOf("Prodavnica", "Van mreže: timeout", "Sajt još nije proveren", "Danas poslato: 4")))
        fun later(): List<String> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); return screen(a) }
        prefs.netError = ""
        prefs.paused = true
        assertTrue("Pauzirano: Slanje je pauzirano na sajtu." in later())
        prefs.paused = false
        prefs.quiet = true
        prefs.queue = 2
        assertTrue("Tišina do 08:00 · u redu: 2" in later())
        prefs.quiet = false
        prefs.lastSync = System.currentTimeMillis()
        prefs.lastError = "Nema mreže"
        val now = later()
        assertTrue(now.containsAll(listOf("Povezano", "Nema mreže")))
        assertTrue(now.any { it.startsWith("Poslednja provera: ") })
    }

    @Test fun speaksTheSitesLanguage() {
        prefs.lang = "en"
        assertTrue("Pair with the site" in screen(open()))
        paired()
        assertTrue("Sent today: 0" in screen(open()))
        val n = shadowOf(Robolectric.buildService(SmsService::class.java).create().get()).lastForegroundNotification
        assertEquals("Waiting for messages from the site", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun choosesTheSimWithTheSystemDefaultFirst() {
        paired()
        phoneWith(Manifest.permission.READ_PHONE_STATE)
        twoSims(default = 2)
        val a = open()
        assertTrue("SIM za slanje: Izaberite SIM karticu" in screen(a))
        tap(a, "Promeni")
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("SIM 2 · Operator 2", "SIM 1 · Operator 1"), dialog.items.map { it.toString() })
        dialog.clickOnItem(0)
        assertEquals(2, prefs.simId)
        assertTrue("SIM za slanje: SIM 2 · Operator 2" in screen(a))
    }

    @Test fun asksForTheMissingPermissions() {
        paired()
        val a = open()
        assertTrue("Aplikaciji nedostaju dozvole za SMS, telefon ili obaveštenja." in screen(a))
        tap(a, "Dozvoli")
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        phoneWith(*asked)
        a.onRequestPermissionsResult(1, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        assertFalse("Dozvoli" in screen(a))
    }

    @Test fun logsOutAfterAConfirmation() {
        paired()
        val a = open()
        tap(a, "Odjava")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.paired)
        assertEquals("", prefs.siteName)
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue("Uparivanje sa sajtom" in screen(a))
    }

    @Test fun tellsOfANewerVersion() {
        paired()
        prefs.appVersion = 1 // the app's own
        assertFalse("Preuzmi" in screen(open()))
        prefs.appVersion = 2
        prefs.appName = "1.1"
        prefs.appUrl = "https://example.org/app.apk"
        val a = open()
        assertTrue("Dostupna je nova verzija: 1.1" in screen(a))
        tap(a, "Preuzmi")
        val view = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, prefs.appUrl), listOf(view.action, view.dataString))
    }
}
