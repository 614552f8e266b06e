/*
 * Pairing runs through MainActivity's own fields and button, the permissions the screen requests
 * are granted, and then the service the screen started is run until its queue is drained and
 * acked. The site URL and pairing code come from system properties, with local defaults. The final
 * screen text and the messages handed to SmsManager are printed.
 */
package rs.valrivik

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.EditText

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, not a test: the app under Robolectric against a running site stand-in.
 * mvn -q test -Dtest=Start -Dsite=http://127.0.0.1:8765 -Dcode=123456
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = { screen.get().window.decorView }
        // The first two touchable EditTexts are taken in screen order as the URL and the code;
        // with fewer than two, the destructuring throws.
        val (url, code) = root().touchables.filterIsInstance<EditText>()
        url.setText(System.getProperty("site", "http://127.0.0.1:8765"))
        code.setText(System.getProperty("code", "123456"))
        click(root(), screen.get().getString(R.string.pair_button))
        val prefs = Prefs(app)
        val status = screen.get().getString(R.string.btn_logout)
        // If the logout label never appears, the screen texts are printed before the failure is
        // rethrown.
        try { idleUntil { status in texts(root()) } } catch (e: AssertionError) { show("Screen", texts(root())); throw e }

        click(root(), screen.get().getString(R.string.perm_allow))
        val asked = shadowOf(screen.get()).lastRequestedPermission.requestedPermissions
        phoneWith(*asked)
        // The permissions the activity last asked for are granted on the phone and also reported
        // back as granted, with request code 1.
        screen.get().onRequestPermissionsResult(1, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })

        // Android starts the service that the screen asked for.
        val service = Robolectric.buildService(SmsService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val sent = ArrayList<String>()
        radio(service.get(), Activity.RESULT_OK, sent) {
            // Running ends only after a sync has happened and the queue, the pending acks and the
            // in-flight record are all empty.
            prefs.lastSync > 0 && prefs.queue == 0 && prefs.acks == "[]" && prefs.inflight.isEmpty()
        }
        // The main looper idles for two seconds so that the screen shows the final state before it
        // is printed.
        shadowOf(screen.get().mainLooper).idleFor(Duration.ofSeconds(2))
        show("Screen", texts(root()))
        show("Sent through SmsManager", sent)
        service.destroy()
    }

    private fun show(title: String, lines: List<String>) = println("$title:\n" + lines.joinToString("\n") { "  $it" })
}
