package com.evvolin.android

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.evvolin.core.AnnouncementPolicy
import com.evvolin.core.RulesRepository
import kotlinx.coroutines.runBlocking
import com.evvolin.stub.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    private fun visible(id: Int) = activity.findViewById<View>(id).isShown

    private fun text(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).joinToString("\n") { text(view.getChildAt(it)) }
        else -> ""
    }

    private fun opened(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun startsWithSignInForm() {
        start()
        host.until { state.suffix != null }
        assertTrue(visible(R.id.main_email) && visible(R.id.main_password) && visible(R.id.main_login))
        assertTrue(text(activity.window.decorView).contains("登录后获取线路"))
        assertTrue(text(activity.window.decorView).contains(Regex("设备码：[0-9a-f]{4}")))
        assertEquals("https://storage.example/s.json", activity.findViewById<EditText>(R.id.main_source).text.toString())
    }

    @Test
    fun signsInShowsAccountAndNodes() {
        signedIn(password = "wrong")
        assertEquals("邮箱或密码错误", state.notice)
        assertTrue(visible(R.id.main_email))
        signIn(ApiServer.USER)
        // The stand-in's fourth line, an ss node whose text is no valid URI, is skipped.
        assertEquals("已更新 3 个节点", state.notice)
        assertTrue(text(activity.window.decorView).contains("账户：user\n余额：12.50 元"))
        assertEquals(3, activity.findViewById<ListView>(R.id.main_nodes).adapter.count - 2)
        assertTrue(!visible(R.id.main_email) && visible(R.id.main_logout))
    }

    @Test
    fun restartRestoresAndRechecksSession() {
        signedIn()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.until { restarted.model.state.value.notice == "已更新 3 个节点" }
        assertEquals(2, server.logins.get())
        assertEquals("user", restarted.model.state.value.session!!.account.name)
    }

    @Test
    fun refreshedNodesKeepSelectedNode() {
        signedIn()
        activity.model.select(1)
        val chosen = state.session!!.nodes[1].uri
        click(R.id.main_refresh)
        host.until { !state.busy }
        assertEquals(chosen, state.session!!.nodes[state.selectedIndex].uri)
        assertTrue(state.selectedIndex != 1)
    }

    @Test
    fun returnFromBackgroundRechecksOnce() {
        signedIn()
        controller.pause().stop().restart().start().resume()
        host.until { server.logins.get() == 2 && !state.busy }
        activity.model.onAppOpened()
        host.until { !state.busy }
        assertEquals(2, server.logins.get())
    }

    @Test
    fun unreadAnnouncementIsShownAndMarkedRead() {
        signedIn()
        val shown = text(activity.window.decorView)
        assertTrue(shown.contains("维护通知：节点已升级，详见公告 \uD83C\uDF89"))
        click(R.id.main_read)
        host.until { !visible(R.id.main_read) }
        assertNull(AnnouncementPolicy.unread(app.graph.accounts.cached()!!))
    }

    @Test
    fun logsOut() {
        signedIn()
        click(R.id.main_logout)
        host.until { visible(R.id.main_email) }
        assertEquals("已退出账号", state.notice)
        assertNull(app.graph.accounts.cached())
    }

    @Test
    fun changesSourceAndKeepsOldConfigOnFailure() {
        start()
        host.applySource(activity, "${server.origin}/s.json")
        activity.findViewById<EditText>(R.id.main_source).setText("${server.origin}/missing/")
        click(R.id.main_apply_source)
        host.until { state.sourceMessage != null }
        assertEquals("未找到配置文件（HTTP 404），请检查文件路径；原配置仍有效", state.sourceMessage)
        assertEquals("${server.origin}/s.json", app.graph.domains.current().source)
    }

    @Test
    fun routingRulesFollowTheConfig() {
        start()
        assertEquals("bundled", app.graph.rules.current().revision)
        host.applySource(activity, "${server.origin}/s.json")
        host.until { app.graph.rules.current().revision == "2026.12" }
        val store = AndroidRulesStore(SecureStorage(app))
        assertEquals("2026.12", store.read()!!.rules.revision)
        // A source that fails keeps the stored rules.
        val failing = RulesRepository(app.graph.transport, store, source = { "${server.origin}/missing.json" })
        assertEquals("2026.12", runBlocking { failing.refresh() }.revision)
    }

    @Test
    fun offersUpdateAndDismissesIt() {
        start()
        host.applySource(activity, "${server.origin}/s.json")
        host.until { visible(R.id.main_update_download) }
        assertTrue(text(activity.window.decorView).contains("发现新版本 3.5.0"))
        click(R.id.main_update_download)
        assertEquals("${server.origin}/download/evvolin-3.5.0.apk", opened().dataString)
        click(R.id.main_update_dismiss)
        host.until { !visible(R.id.main_update_download) }
    }

    @Test
    fun opensRenewalPageWithToken() {
        signedIn()
        click(R.id.main_renewal)
        host.until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = opened()
        val url = intent.getStringExtra(RenewalActivity.URL)!!
        assertTrue(url.startsWith("${server.origin}/appApi/redirect?") && url.contains("access_token=${state.session!!.account.token}"))
        val renewal = Robolectric.buildActivity(RenewalActivity::class.java, intent).setup().get()
        assertEquals(url, shadowOf(renewal.findViewById<android.webkit.WebView>(R.id.renewal_webview)).lastLoadedUrl)
        renewal.findViewById<View>(R.id.renewal_back).performClick()
        assertTrue(renewal.isFinishing)
    }

    @Test
    fun opensWebsite() {
        start()
        click(R.id.main_website)
        assertTrue(opened().dataString!!.startsWith("https://www.site.example/?_="))
    }

    @Test
    fun showsDeviceIssueAndDismissesIt() {
        signedIn(ApiServer.LIMITED)
        assertEquals("device_limit_exceeded", state.deviceIssue!!.code)
        assertTrue(text(activity.window.decorView).contains("设备数量已达到套餐上限"))
        click(R.id.main_device_manage)
        assertEquals("${server.origin}/user/profile", opened().dataString)
        click(R.id.main_device_dismiss)
        host.until { !visible(R.id.main_device_dismiss) }
    }

    @Test
    fun uploadsDiagnosticsAndBacksOff() {
        signedIn()
        val report = { text(activity.window.decorView) }
        click(R.id.main_upload)
        host.until { report().contains(Regex("诊断报告编号：[0-9]{8}-[a-f0-9]{32}")) }
        click(R.id.main_upload)
        host.until { report().contains("请求过于频繁") }
        click(R.id.main_upload)
        host.until { !report().contains("正在上传") }
        assertEquals(2, server.uploads.get())
    }

    @Test
    fun retriesOversizedUploadSmaller() {
        signedIn()
        repeat(120) { app.graph.diagnostics.record("test.padding", mapOf("detail" to "x".repeat(1000))) }
        click(R.id.main_upload)
        host.until { text(activity.window.decorView).contains("诊断报告编号") }
        assertEquals(2, server.uploads.get())
    }

    @Test
    fun remoteKeysFollowNextFocusIds() {
        start()
        val email = activity.findViewById<EditText>(R.id.main_email)
        email.requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(activity.findViewById<View>(R.id.main_password).isFocused)
        // Signed out, the hidden announcement and account cards are passed over.
        activity.findViewById<View>(R.id.main_login).requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(activity.findViewById<View>(R.id.main_renewal).isFocused)
    }
}
