package com.evvolin.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.evvolin.core.EngineStatus
import com.evvolin.stub.ApiServer
import com.evvolin.stub.Host
import com.evvolin.stub.ShadowVpnBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w411dp-h3000dp")
class VpnTest {
    private val app = RuntimeEnvironment.getApplication() as EvvolinApplication
    private val server = ApiServer(app.getString(R.string.enlink_key))
    private val host = Host(app)

    @After
    fun tearDown() = server.close()

    private fun signedIn(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.applySource(activity, "${server.origin}/s.json")
        activity.findViewById<EditText>(R.id.main_email).setText(ApiServer.USER)
        activity.findViewById<EditText>(R.id.main_password).setText(ApiServer.PASSWORD)
        activity.findViewById<View>(R.id.main_login).performClick()
        host.until { activity.model.state.value.session?.nodes?.isNotEmpty() == true && !activity.model.state.value.busy }
        return activity
    }

    @Test
    fun connectsAfterConsentAndDisconnects() {
        val activity = signedIn()
        val connect = activity.findViewById<View>(R.id.main_connect)
        connect.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        host.until { activity.model.state.value.notice == "未获得 VPN 授权，未建立连接" }

        connect.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        ShadowVpnService.setPrepareResult(null)
        host.until { activity.model.state.value.engine.status == EngineStatus.CONNECTED }
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.established)

        connect.performClick()
        host.until { activity.model.state.value.engine.status == EngineStatus.STOPPED }
    }
}
