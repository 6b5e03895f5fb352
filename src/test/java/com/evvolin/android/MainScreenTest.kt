package com.evvolin.android

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evvolin.stub.ApiServer
import com.evvolin.stub.Host
import com.evvolin.stub.ShadowVpnBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w411dp-h3000dp")
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication() as EvvolinApplication
    private val server = ApiServer(app.getString(R.string.enlink_key))
    private val host = Host(app)

    @After
    fun tearDown() = server.close()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsWithSignInForm() {
        val activity = start()
        host.until { !activity.model.state.value.initializing && activity.model.state.value.suffix != null }
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.main_email).visibility)
        assertEquals("登录后获取线路", activity.model.state.value.notice)
        assertTrue(activity.model.state.value.suffix!!.matches(Regex("[0-9a-f]{4}")))
        assertEquals("https://storage.example/s.json", activity.findViewById<EditText>(R.id.main_source).text.toString())
    }

    private fun signIn(activity: MainActivity, email: String, password: String = ApiServer.PASSWORD) {
        activity.findViewById<EditText>(R.id.main_email).setText(email)
        activity.findViewById<EditText>(R.id.main_password).setText(password)
        activity.findViewById<View>(R.id.main_login).performClick()
        host.until { !activity.model.state.value.busy }
    }

    @Test
    fun signsInAndShowsAccountAndNodes() {
        val activity = start()
        host.applySource(activity, "${server.origin}/s.json")
        signIn(activity, ApiServer.USER, "wrong")
        assertEquals("邮箱或密码错误", activity.model.state.value.notice)
        signIn(activity, ApiServer.USER)
        val state = activity.model.state.value
        assertEquals("已更新 3 个节点", state.notice)
        assertEquals(3, state.session!!.nodes.size)
    }
}
