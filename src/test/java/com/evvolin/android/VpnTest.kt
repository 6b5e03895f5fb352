/*
 * Drives the signed-in main screen under Robolectric to check the VPN lifecycle: connecting needs
 * the system VPN consent, the node and routing mode cannot change while connected, and both the
 * connect button and the notification's disconnect action stop the engine. Each test starts from
 * signedIn(), acts through views found by id or through activity.model, and waits on the shared
 * state with host.until, because engine status changes after the click returns.
 */
package com.evvolin.android

import android.app.Activity
import android.app.NotificationManager
import android.widget.ListView
import android.widget.Switch
import com.evvolin.core.EngineStatus
import com.evvolin.core.RoutingMode
import com.evvolin.stub.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    private fun connected() {
        signedIn()
        // In Robolectric a null prepare result makes VpnService.prepare report consent as already
        // held, so no consent activity is started and the connect goes straight to the engine.
        ShadowVpnService.setPrepareResult(null)
        click(R.id.main_connect)
        host.until { state.engine.status == EngineStatus.CONNECTED }
    }

    @Test
    fun connectsOnlyWithConsent() {
        signedIn()
        click(R.id.main_connect)
        // Answers the consent activity that the connect click started for a result with
        // RESULT_CANCELED, as if the user refused; the engine must stay STOPPED and only a notice
        // is shown.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        host.until { state.notice == "未获得 VPN 授权，未建立连接" }
        assertEquals(EngineStatus.STOPPED, state.engine.status)

        click(R.id.main_connect)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Consent is granted by the RESULT_OK above; from here on prepare reports it as held, so
        // the extra connect below starts no second consent screen.
        ShadowVpnService.setPrepareResult(null)
        // A second connect while the first start is running: the stale start must leave the service running.
        host.until { shadowOf(app).peekNextStartedService() == null }
        activity.model.connect()
        host.until { state.engine.status == EngineStatus.CONNECTED && app.graph.engine.pending != null }
        assertEquals("香港 01", state.engine.nodeName)
        // The TUN addresses the shadow builder recorded on establish are one IPv4 /30 and one IPv6
        // /126, taken from the tun inbound of the generated config.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.established)
    }

    @Test
    fun nodeAndModeLockedWhileConnected() {
        signedIn()
        val nodes = activity.findViewById<ListView>(R.id.main_nodes)
        // Clicking list position 2 is expected to leave selectedIndex at 1 in the wait below, so
        // list positions and node indexes differ by one here.
        nodes.performItemClick(null, 2, 0)
        activity.findViewById<Switch>(R.id.main_mode).performClick()
        host.until { state.mode == RoutingMode.GLOBAL && state.selectedIndex == 1 }
        ShadowVpnService.setPrepareResult(null)
        click(R.id.main_connect)
        host.until { state.engine.status == EngineStatus.CONNECTED }
        assertEquals(state.session!!.nodes[1].name, state.engine.nodeName)
        // GLOBAL mode shows in the generated config as a route whose final outbound is proxy.
        assertTrue(app.graph.engine.pending!!.config.contains("\"final\":\"proxy\""))
        // Both changes are attempted while connected; the asserts require them to be ignored and
        // the mode switch to be disabled.
        nodes.performItemClick(null, 1, 0)
        activity.model.changeMode(RoutingMode.AUTO)
        assertEquals(1, state.selectedIndex)
        assertEquals(RoutingMode.GLOBAL, state.mode)
        assertFalse(activity.findViewById<Switch>(R.id.main_mode).isEnabled)
    }

    @Test
    fun disconnectsFromButton() {
        connected()
        click(R.id.main_connect)
        host.until { state.engine.status == EngineStatus.STOPPED }
    }

    @Test
    fun disconnectsFromNotification() {
        connected()
        // single() fails unless exactly one notification is posted while connected.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(notification.extras.getString("android.text")!!.startsWith("已连接"))
        // Sends the disconnect action's PendingIntent directly, as tapping the button would.
        notification.actions.single { it.title == "断开" }.actionIntent.send()
        host.until { state.engine.status == EngineStatus.STOPPED }
    }
}
