/*
 * Shows a renewal web page in a restricted WebView and hands payment-app links to other apps. The
 * target comes from the URL intent extra and must pass httpsUrl or the screen closes at once. When
 * the current domain config has a non-empty dnsBackup and the WebView supports proxy overrides,
 * loadRenewal starts a RenewalProxy, routes HTTPS traffic through it as a local SOCKS5 proxy and
 * loads the page only once the override is in place; otherwise it loads directly. The companion's
 * activeProxy tracks the relay the app-wide override points at, so onDestroy clears the override
 * only when its own relay is still that one.
 */
package com.evvolin.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.evvolin.core.httpsUrl
import java.io.IOException
import java.net.URI

class RenewalActivity : ComponentActivity() {
    private var web: WebView? = null
    private var proxy: RenewalProxy? = null
    /**
     * Main-thread executor for ProxyController callbacks, so the load and clear callbacks can
     * touch the WebView directly.
     */
    private val webExecutor by lazy { ContextCompat.getMainExecutor(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An extra that is missing, or that httpsUrl rejects by throwing, finishes the activity
        // before any view is built.
        val target = intent.getStringExtra(URL)?.takeIf { runCatching { httpsUrl(it) }.isSuccess } ?: run {
            finish()
            return
        }
        val ui = UiKit(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        val root = ui.column().apply {
            setBackgroundColor(ui.background)
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime(),
                )
                // Padding by system bars, cutout and IME keeps the header and page clear of them
                // while the window draws edge to edge.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        val header = ui.row()
        header.addView(
            ui.icon(R.drawable.ic_back, "返回主界面") { finish() }.apply { id = R.id.renewal_back },
            LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)),
        )
        header.addView(ui.text("套餐续费", 21f, bold = true), ui.weighted())
        root.addView(header, ui.full(60))
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        root.addView(progress, ui.full(3))
        val errorView = ui.column(24).apply {
            visibility = View.GONE
            addView(ui.text("页面加载失败，请检查网络后重试", color = ui.muted), ui.full())
            ui.space(this, 16)
            addView(ui.button("重试") {
                // Inside this apply block, visibility refers to the error column itself, so retry
                // hides the message before reloading.
                visibility = View.GONE
                web?.reload()
            }, ui.full(48))
        }
        root.addView(errorView, ui.full())
        val webView = WebView(this).apply {
            id = R.id.renewal_webview
            setBackgroundColor(Color.WHITE)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                safeBrowsingEnabled = true
                mediaPlaybackRequiresUserGesture = true
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    // Plain https links without embedded credentials stay in this WebView;
                    // everything else is either handed off below or blocked by returning true.
                    if (uri.scheme == "https" && uri.userInfo == null) {
                        return false
                    }
                    // Only top-level navigations to the listed payment schemes open an external
                    // app; the same schemes from a subframe, and every other scheme, are dropped
                    // silently.
                    if (request.isForMainFrame && uri.scheme in setOf("alipays", "alipay", "weixin", "wechat")) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(this@RenewalActivity, "未安装对应支付应用", Toast.LENGTH_SHORT).show()
                        }
                    }
                    return true
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    errorView.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    if (request.isForMainFrame) {
                        // Subresource failures are ignored; a failed main page hides the WebView
                        // behind the error message until a later load finishes.
                        view.visibility = View.INVISIBLE
                        errorView.visibility = View.VISIBLE
                        progress.visibility = View.GONE
                    }
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // onPageStarted hides the error view but leaves the WebView hidden, so it
                    // reappears here only when a retried load ends without a new main-frame error.
                    if (errorView.visibility != View.VISIBLE) view.visibility = View.VISIBLE
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progress.progress = newProgress
                    // Stays hidden after an error even if progress below 100 keeps arriving.
                    progress.visibility = if (newProgress == 100 || errorView.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }
        web = webView
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        onBackPressedDispatcher.addCallback(this) {
            // Back walks the page history first and leaves the screen only when there is none.
            if (webView.canGoBack()) webView.goBack() else finish()
        }
        loadRenewal(webView, target)
    }

    private fun loadRenewal(view: WebView, target: String) {
        val graph = (application as EvvolinApplication).graph
        val backup = graph.domains.current().config.dnsBackup
        if (backup.isEmpty() ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
        ) {
            view.loadUrl(target)
            return
        }
        try {
            val uri = URI(target)
            // URI reports IPv6 hosts in brackets, which are stripped before the host goes to the
            // relay. A missing port, reported as -1, becomes 443.
            val targetHost = uri.host.removePrefix("[").removeSuffix("]")
            val targetPort = uri.port.takeIf { it > 0 } ?: 443
            val relay = RenewalProxy(backup, targetHost, targetPort, graph.diagnostics).also { proxy = it }
            // The override is shared by every WebView in the app, so a relay started by an earlier
            // instance is closed and replaced as the active one.
            activeProxy?.close()
            activeProxy = relay
            val proxyConfig = ProxyConfig.Builder()
                .addProxyRule("socks5://127.0.0.1:${relay.port}", ProxyConfig.MATCH_HTTPS)
                .build()
            // Load only if this page and relay are still the current ones when the override applies.
            ProxyController.getInstance().setProxyOverride(proxyConfig, webExecutor) {
                if (web === view && activeProxy === relay) view.loadUrl(target)
            }
        } catch (error: IOException) {
            // A relay that fails to start is recorded and the page loads without the override
            // instead of leaving the screen blank.
            graph.diagnostics.record("renewal.proxy_start_failed")
            view.loadUrl(target)
        }
    }

    override fun onDestroy() {
        web?.run {
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        web = null
        proxy?.let {
            // If a newer instance has already installed its own relay, that override is left in
            // place and only this instance's relay is closed.
            if (activeProxy === it) {
                activeProxy = null
                ProxyController.getInstance().clearProxyOverride(webExecutor) { }
            }
            it.close()
        }
        proxy = null
        super.onDestroy()
    }

    companion object {
        const val URL = "renewal_url"
        /**
         * Process-wide, because the proxy override applies to the whole app rather than to one
         * activity.
         */
        private var activeProxy: RenewalProxy? = null
    }
}
