// The host's part of a Robolectric run, for the tests and the start: it runs the main looper until
// the app reaches a state, starts the services the app asks for as the system would, and enters a
// config source on the main screen as a user would.
package com.evvolin.stub

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.evvolin.android.EvvolinVpnService
import com.evvolin.android.MainActivity
import com.evvolin.android.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Host(private val app: Application) {
    private var vpn: ServiceController<EvvolinVpnService>? = null
    private var startId = 0

    init {
        // A process has one Application, so androidx keeps the first one it sees in a static
        // factory; each Robolectric test brings a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper and the services until condition holds; fails after ten seconds. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "The app did not reach the expected state" }
            Thread.sleep(10)
        }
    }

    // Started intents go to the running service, each with the next start id, and the service is
    // destroyed once it stops itself with the newest id, with -1, or with stopSelf(), which records 0.
    private fun runServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent: Intent ->
            val controller = vpn ?: Robolectric.buildService(EvvolinVpnService::class.java, intent).create().also { vpn = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        vpn?.takeIf { shadowOf(it.get()).run { isStoppedBySelf && stopSelfResultId in listOf(0, -1, startId) } }?.let {
            it.destroy()
            vpn = null
            startId = 0
        }
    }

    fun applySource(activity: MainActivity, url: String) {
        activity.findViewById<EditText>(R.id.main_source).setText(url)
        activity.findViewById<android.view.View>(R.id.main_apply_source).performClick()
        until { activity.model.state.value.source == url }
    }
}
