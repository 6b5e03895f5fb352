/*
 * Holds all screen state in one MutableStateFlow of UiState and drives it from an AppGraph that is
 * loaded once on the IO dispatcher. Public actions check busy or guard flags first, often set busy
 * and a notice right away, then launch coroutines that await the graph, do blocking work on IO and
 * write back copies of the state. The init block starts independent coroutines that restore the
 * saved session, mirror engine status, and refresh the config source before the update check,
 * snapshot record and rules refresh. Failures other than cancellation become user notices or are
 * dropped, and cancellation is rethrown so viewModelScope can stop its work.
 */
package com.evvolin.android

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvolin.core.AnnouncementPolicy
import com.evvolin.core.ApiFailure
import com.evvolin.core.ClientFailure
import com.evvolin.core.DevicePolicy
import com.evvolin.core.DomainConfig
import com.evvolin.core.EngineStatus
import com.evvolin.core.RoutingMode
import com.evvolin.core.Transport
import com.evvolin.core.UpdateChecker
import com.evvolin.core.configSourceErrorMessage
import com.evvolin.core.disconnectAndAwait
import com.evvolin.core.renewalUrl
import com.evvolin.core.safeMessage
import com.evvolin.core.websiteUrl
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    internal var readyGraph: AppGraph? = null
    /**
     * Loading starts as soon as the view model is built, and every graph() call waits on this one
     * Deferred, so the loader runs at most once.
     */
    private val graphDeferred = viewModelScope.async(Dispatchers.IO) {
        GraphDeferredLoader(application, this@MainViewModel).load()
    }
    /**
     * Every update writes a copy of the current value; it is internal so the helper classes given
     * this view model can use it.
     */
    internal val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    /**
     * Lets only one changeSource run at a time; it is cleared in that call's finally block.
     */
    private var sourceBusy = false

    /**
     * Suspends until loading finishes; if the loader threw, await rethrows that failure to each
     * caller.
     */
    internal suspend fun graph(): AppGraph = graphDeferred.await()

    /**
     * Only https origins from the current config are allowed. The session's login origin, with its
     * trailing slash trimmed, is used only if it is in that list; otherwise the first allowed
     * origin is used, and null comes back when there is none. A token is attached only when the
     * upload is not anonymous, the origin came from the session, and token_expires_at, in seconds,
     * is still in the future.
     */
    internal fun diagnosticUploadTarget(anonymous: Boolean): DiagnosticUploadTarget? {
        val config = readyGraph?.domains?.current()?.config ?: DomainConfig.DEFAULT
        val allowedOrigins = config.origins.filter { it.startsWith("https://") }
        val currentSession = mutable.value.session
        val origin = currentSession?.loginOrigin?.trimEnd('/')?.takeIf { it in allowedOrigins }
        val account = currentSession?.account?.takeIf {
            !anonymous && origin != null && it.token_expires_at > System.currentTimeMillis() / 1000
        }
        return (origin ?: allowedOrigins.firstOrNull())?.let {
            DiagnosticUploadTarget(
                origin = it,
                token = account?.token?.takeIf(String::isNotBlank),
                dnsBackup = config.dnsBackup,
            )
        }
    }

    /**
     * While uploadRetryAt is still in the future, this fails at once with a local 429 without any
     * network call. A 413 reply is retried once with the log capped at 65,536 bytes. Any other
     * failure is passed on unchanged.
     */
    internal suspend fun uploadDiagnostics(target: DiagnosticUploadTarget): String {
        if (System.currentTimeMillis() < uploadRetryAt) {
            throw ApiFailure(429, "rate_limited", uploadRetryAt)
        }
        return try {
            withContext(Dispatchers.IO) {
                val graph = graph()
                // A failure to read the suffix does not block the upload; the logs are sent
                // without it.
                val installationSuffix = try { graph.installationSuffix() } catch (_: ClientFailure) { null }
                try {
                    sendDiagnostics(graph, installationSuffix, target, Transport.MAX_DIAGNOSTIC_LOG_BYTES)
                } catch (error: ApiFailure) {
                    // The server rejected the payload size; retry once with a smaller snapshot.
                    if (error.http == 413) {
                        sendDiagnostics(graph, installationSuffix, target, 65_536)
                    } else {
                        throw error
                    }
                }
            }
        } catch (error: ApiFailure) {
            // Covers both the server's 429 and the local one thrown above. The server's retry time
            // is used, or one minute from now when it gives none, so for example a 429 with no
            // time blocks uploads for the next 60,000 ms.
            if (error.http == 429) {
                uploadRetryAt = error.retryAtMillis ?: (System.currentTimeMillis() + 60_000)
            }
            throw error
        }
    }

    private suspend fun sendDiagnostics(
        graph: AppGraph,
        installationSuffix: String?,
        target: DiagnosticUploadTarget,
        maxBytes: Int,
    ): String {
        // The snapshot is capped at maxBytes and decoded as US-ASCII. Blank text means there is
        // nothing to send, and the user is asked to reproduce the problem first.
        val snapshot = graph.diagnostics.snapshotForUpload(maxBytes, installationSuffix)
        val diagnosticText = String(snapshot, Charsets.US_ASCII)
        if (diagnosticText.isBlank()) throw ClientFailure("暂无可上传的诊断日志，请先复现问题。")
        // The same version literal is also passed to the update check.
        return graph.transport.uploadDiagnostics(
            target.origin, "3.4.26", diagnosticText, target.token, target.dnsBackup,
        )
    }

    private var updateCheck: Job? = null
    private var uploadRetryAt = 0L

    private fun checkForUpdate() {
        // Cancelling the earlier check means only the latest result reaches updateOffer.
        updateCheck?.cancel()
        updateCheck = viewModelScope.launch {
            try {
                // The ABI list matches the bitness of this process, and only its first entry is
                // sent, or an empty string when the list is empty.
                val runtimeAbis = if (android.os.Process.is64Bit()) {
                    Build.SUPPORTED_64_BIT_ABIS
                } else {
                    Build.SUPPORTED_32_BIT_ABIS
                }
                val graph = graph()
                val offer = UpdateChecker(graph.transport).check(
                    graph.domains.current().config,
                    "3.4.26",
                    Build.VERSION.RELEASE,
                    runtimeAbis.firstOrNull().orEmpty(),
                    Locale.getDefault().language == "zh",
                )
                mutable.value = mutable.value.copy(updateOffer = offer)
            } catch (error: Exception) {
                // Any other failure is dropped, and updateOffer keeps its old value.
                if (error is CancellationException) throw error
            }
        }
    }

    /**
     * Set when the app goes to the background and consumed by onAppOpened.
     */
    private var needsValidation = false

    init {
        // These coroutines finish in no fixed order, so each one copies only the fields it owns
        // into the state.
        viewModelScope.launch {
            val suffix = try {
                withContext(Dispatchers.IO) { graph().installationSuffix() }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                null
            }
            mutable.value = mutable.value.copy(suffix = suffix)
        }
        viewModelScope.launch {
            // Runs for the life of the view model. select, changeMode and the connect guards
            // depend on the engine status mirrored here.
            graph().engine.state.collect { status ->
                mutable.value = mutable.value.copy(engine = status)
            }
        }
        // initializing is cleared here on both success and failure. With a cached session, busy
        // stays true through validation so other actions wait, and refreshSavedSession clears it
        // in its finally. Passing true skips the proxy disconnect that a manual refresh does.
        viewModelScope.launch {
            try {
                val restored = withContext(Dispatchers.IO) { graph().accounts.cached() }
                mutable.value = mutable.value.copy(
                    initializing = false,
                    busy = restored != null,
                    session = restored,
                    notice = if (restored == null) "登录后获取线路" else "已恢复账户和缓存线路",
                    source = graph().domains.current().source,
                )
                if (restored == null) return@launch
                mutable.value = mutable.value.copy(busy = true, notice = "正在校验登录信息…")
                refreshSavedSession(true)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = mutable.value.copy(initializing = false, notice = safeMessage(error))
            }
        }
        // The cached source is shown first, then the stored source is fetched again.
        viewModelScope.launch {
            try {
                val configuration = withContext(Dispatchers.IO) { graph().domains.current() }
                mutable.value = mutable.value.copy(source = configuration.source)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
            // The stored source is fetched again; a failure keeps the cached config.
            try {
                withContext(Dispatchers.IO) { DomainConfigLoader(this@MainViewModel).load() }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
            // Runs after the refresh attempt, so it sees the new config whenever the refresh
            // succeeded.
            checkForUpdate()
            // This runs even when reading or refreshing the current source failed.
            withContext(Dispatchers.IO) {
                // Records the active domain snapshot with the "config.startup" tag, then refreshes
                // the rules.
                graph().recordDomainSnapshot("config.startup", graph().domains.activeSnapshot(), emptyMap())
                RulesRefresher(this@MainViewModel).refresh()
            }
        }
    }

    /**
     * Ignored while another action is busy. Signing in as a different account than the current
     * session, compared case-insensitively against the trimmed email, disconnects the engine
     * before the request. An account with level at or below zero is disconnected after login. A
     * failed login falls back to the cached session and to a device issue taken from the error.
     */
    fun login(email: String, password: String) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true, notice = "正在登录…", deviceIssue = null)
        viewModelScope.launch {
            try {
                val before = mutable.value.session?.account?.name
                if (before != null && !before.equals(email.trim(), ignoreCase = true)) {
                    graph().engine.disconnect()
                }
                val result = withContext(Dispatchers.IO) { graph().accounts.login(email, password) }
                if (result.session.account.level <= 0) graph().engine.disconnect()
                mutable.value = mutable.value.copy(
                    session = result.session,
                    notice = result.notice,
                    selectedIndex = 0,
                    deviceIssue = result.deviceIssue,
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val cached = withContext(Dispatchers.IO) { graph().accounts.cached() }
                mutable.value = mutable.value.copy(
                    session = cached,
                    notice = safeMessage(error),
                    deviceIssue = DevicePolicy.issue(error),
                )
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    fun onAppBackgrounded() {
        needsValidation = true
    }

    fun onAppOpened() {
        // If the app is initializing or busy, the flag stays set so a later open tries again. The
        // flag is cleared even when there is no session.
        if (needsValidation && !mutable.value.initializing && !mutable.value.busy) {
            needsValidation = false
            if (mutable.value.session != null) refreshNodes(true)
        }
    }

    fun refreshNodes(checkingLogin: Boolean = false) {
        // Nothing happens without a session or while busy. busy is set before the coroutine
        // starts, so a second tap is ignored.
        if (mutable.value.busy || mutable.value.session == null) return
        mutable.value = mutable.value.copy(
            busy = true,
            notice = if (checkingLogin) "正在校验登录信息…" else "正在更新节点…",
            deviceIssue = null,
        )
        viewModelScope.launch {
            refreshSavedSession(checkingLogin)
        }
    }

    /**
     * A manual refresh first stops the proxy and waits for it. Node refresh and login validation
     * share this path, and busy is cleared on every outcome.
     */
    private suspend fun refreshSavedSession(checkingLogin: Boolean) {
        try {
            if (!checkingLogin) {
                mutable.value = mutable.value.copy(notice = "正在断开代理并更新节点…")
                graph().engine.disconnectAndAwait()
            }
            // The selected node is remembered by URI. If that node moves from index 2 to index 0,
            // index 0 is selected; if it is gone, indexOfFirst gives -1 and coerceAtLeast(0) picks
            // the first node.
            val before = mutable.value.session?.nodes?.getOrNull(mutable.value.selectedIndex)?.uri
            val result = withContext(Dispatchers.IO) {
                val graph = graph()
                val domains = graph.domains.activeSnapshot()
                graph.recordDomainSnapshot(
                    "account.login_config",
                    domains,
                    mapOf("trigger" to if (checkingLogin) "automatic" else "refresh_nodes"),
                )
                graph.accounts.refreshSaved(domains.snapshot.config)
            }
            if (result.session.account.level <= 0) graph().engine.disconnect()
            mutable.value = mutable.value.copy(
                session = result.session,
                notice = result.notice,
                selectedIndex = result.session.nodes.indexOfFirst { it.uri == before }.coerceAtLeast(0),
                deviceIssue = result.deviceIssue,
            )
        } catch (error: TimeoutCancellationException) {
            // This catch must come before the general one, because a timeout is a
            // CancellationException and would otherwise be rethrown. The session is left
            // untouched.
            mutable.value = mutable.value.copy(notice = "代理未能停止，节点尚未更新，请稍后重试")
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // Falls back to the cached session, and the engine is disconnected when no cached
            // session remains.
            val cached = withContext(Dispatchers.IO) { graph().accounts.cached() }
            if (cached == null) graph().engine.disconnect()
            val notice = when {
                // Shows "login expired" only when nothing is cached and the error is an ApiFailure
                // with no reason and no device code. An automatic check that still has a cache
                // adds a "temporarily unable to verify" prefix.
                cached == null && error is ApiFailure && error.reason.isNullOrBlank() && DevicePolicy.code(error) == null -> "登录信息已失效，请重新登录"
                checkingLogin && cached != null -> "暂时无法完成账号校验；${safeMessage(error)}"
                else -> safeMessage(error)
            }
            mutable.value = mutable.value.copy(
                session = cached,
                notice = notice,
                selectedIndex = if (cached != null) mutable.value.selectedIndex else 0,
                deviceIssue = DevicePolicy.issue(error),
            )
        } finally {
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    fun markAnnouncementRead(accountName: String, date: String) {
        viewModelScope.launch {
            try {
                // The read date is saved first. It is applied to the state only if the session
                // still belongs to the same account, compared case-insensitively, and the saved
                // result has a date; AnnouncementPolicy.readDateAfter merges it with the current
                // date. Failures leave the state unchanged.
                val committed = withContext(Dispatchers.IO) {
                    graph().accounts.markAnnouncementRead(accountName, date)
                }
                val current = mutable.value.session ?: return@launch
                if (committed == null ||
                    !current.account.name.equals(accountName, ignoreCase = true)
                ) return@launch
                mutable.value = mutable.value.copy(
                    session = current.copy(
                        announcementReadDate = AnnouncementPolicy.readDateAfter(
                            current.announcementReadDate,
                            committed.announcementReadDate ?: return@launch,
                        ),
                    ),
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
        }
    }

    fun logout() {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true)
        viewModelScope.launch {
            try {
                // The session and selection are cleared only after the stored logout succeeds, so
                // a failure keeps the user signed in.
                withContext(Dispatchers.IO) { graph().accounts.logout() }
                mutable.value = mutable.value.copy(
                    session = null, notice = "已退出账号", selectedIndex = 0, deviceIssue = null,
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = mutable.value.copy(notice = safeMessage(error))
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    fun select(index: Int) {
        // Refused while the engine is connected, starting or stopping, so the node cannot change
        // under a live connection. The index is not bounds-checked here, because connect reads it
        // with getOrNull.
        if (mutable.value.engine.status in setOf(EngineStatus.CONNECTED, EngineStatus.STARTING, EngineStatus.STOPPING)) return
        mutable.value = mutable.value.copy(selectedIndex = index)
    }
    fun changeMode(mode: RoutingMode) {
        // Uses the same engine-status guard as select, so the routing mode cannot change during a
        // connection.
        if (mutable.value.engine.status in setOf(EngineStatus.CONNECTED, EngineStatus.STARTING, EngineStatus.STOPPING)) return
        mutable.value = mutable.value.copy(mode = mode)
    }

    fun connect() {
        viewModelScope.launch {
            try {
                val graph = graph()
                // The state is read only after the graph is ready, so these checks see the state
                // at that moment, not the state at the tap.
                val state = mutable.value
                val session = state.session ?: return@launch
                // Refused while busy or while the renewal page is opening, so no connection starts
                // between the renewal disconnect and opening the page.
                if (session.account.level <= 0 || state.busy || renewalOpening) return@launch
                val node = session.nodes.getOrNull(state.selectedIndex) ?: return@launch
                graph.engine.connect(node, graph.rules.current(), state.mode)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = mutable.value.copy(notice = safeMessage(error))
            }
        }
    }
    fun disconnect() {
        viewModelScope.launch {
            try {
                graph().engine.disconnect()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = mutable.value.copy(notice = safeMessage(error))
            }
        }
    }

    fun vpnPermissionDenied() {
        mutable.value = mutable.value.copy(notice = "未获得 VPN 授权，未建立连接")
    }

    fun changeSource(source: String, complete: (Boolean) -> Unit) {
        // A second call while a refresh is running reports a wait message and calls
        // complete(false) right away.
        if (sourceBusy) {
            mutable.value = mutable.value.copy(sourceMessage = "配置源正在加载，请稍候再试")
            complete(false); return
        }
        sourceBusy = true
        mutable.value = mutable.value.copy(sourceMessage = null)
        viewModelScope.launch {
            try {
                val configuration = withContext(Dispatchers.IO) { graph().domains.refresh(source) }
                mutable.value = mutable.value.copy(source = configuration.source, sourceMessage = null)
                // The caller is told of success before the update check, the snapshot record and
                // the rules refresh start.
                complete(true)
                checkForUpdate()
                // Launched separately, so the finally below clears sourceBusy before the snapshot
                // and rules refresh finish.
                viewModelScope.launch(Dispatchers.IO) {
                    graph().recordDomainSnapshot("config.source_changed", graph().domains.activeSnapshot(), emptyMap())
                    ChangeSourceRulesRefresher(this@MainViewModel).refresh()
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Falls back to a generic "invalid address" message when configSourceErrorMessage
                // returns an empty string.
                mutable.value = mutable.value.copy(sourceMessage = configSourceErrorMessage(error).ifEmpty { "配置源地址无效，请检查后重试" })
                complete(false)
            } finally { sourceBusy = false }
        }
    }

    /**
     * Set only while openRenewal runs; connect checks it.
     */
    private var renewalOpening = false

    fun renewal(): String {
        val current = readyGraph?.domains?.current()?.config ?: DomainConfig.DEFAULT
        // Uses the loaded config or the default, the current account if any, and the current time
        // in seconds.
        return renewalUrl(current, mutable.value.session?.account, System.currentTimeMillis() / 1000)
    }

    fun openRenewal(complete: (String?) -> Unit) {
        // A repeat call during an open returns without calling complete.
        if (renewalOpening) return
        renewalOpening = true
        viewModelScope.launch {
            try {
                graph().engine.disconnectAndAwait()
                complete(renewal())
            } catch (error: Exception) {
                // A timeout from disconnectAndAwait is handled like any other failure and gives
                // complete(null); other cancellations are rethrown.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                complete(null)
            } finally {
                renewalOpening = false
            }
        }
    }

    fun website(): String {
        val current = readyGraph?.domains?.current()?.config ?: DomainConfig.DEFAULT
        return websiteUrl(current)
    }

    fun deviceManagementUrl(): String {
        val current = readyGraph?.domains?.current()?.config ?: DomainConfig.DEFAULT
        // The profile path is appended directly to the website value of the loaded or default
        // config.
        return "${current.website}/user/profile"
    }

    fun dismissDeviceIssue() {
        mutable.value = mutable.value.copy(deviceIssue = null)
    }

    fun dismissUpdate() {
        mutable.value = mutable.value.copy(updateOffer = null)
    }
}
