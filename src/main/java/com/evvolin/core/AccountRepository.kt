/*
 * Both sign-in paths go through signIn, which walks the config's origins and passes the first
 * reply to accept. accept builds a Session, tries to fetch subscription nodes, then writes the
 * session and the credentials. The session and credential stores are the state shared across
 * calls, and logout clears both. safeMessage turns any failure into the user-facing notice text.
 */
package com.evvolin.core

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Signs in at the current config's origins, keeps the session and the credentials, and fetches
 * the account's nodes.
 */
class AccountRepository(
    private val transport: Transport,
    private val sessions: SessionStore,
    private val credentials: CredentialStore,
    private val domains: DomainRepository,
    private val device: () -> ClientDevice,
    private val enlinkKey: String,
) {
    fun cached(): Session? = sessions.read()

    /**
     * The email is trimmed but the password is not, and no preferred origin is given, so origins
     * are tried in config order.
     */
    suspend fun login(email: String, password: String): RefreshResult =
        signIn(domains.current().config, SavedCredentials(email.trim(), password), null)

    /**
     * A refusal of the saved login clears session and credentials; a network failure keeps both.
     */
    suspend fun refreshSaved(config: DomainConfig): RefreshResult {
        // Without saved credentials the stale session is cleared as well before the ClientFailure
        // is thrown.
        val saved = credentials.read() ?: run {
            sessions.clear()
            throw ClientFailure("登录信息已失效，请重新登录")
        }
        try {
            return signIn(config, saved, sessions.read()?.loginOrigin)
        } catch (error: ApiFailure) {
            // A 4xx other than 429 counts as a refusal; 429, 5xx and other codes keep session and
            // credentials.
            if (error.http in 400..499 && error.http != 429) logout()
            throw error
        }
    }

    // Origins are tried first to last; only one that can't be reached moves on to the next.
    private suspend fun signIn(config: DomainConfig, saved: SavedCredentials, preferred: String?): RefreshResult {
        val client = device()
        var unreachable: IOException? = null
        // The last session's origin goes first if the config still lists it, and distinct drops
        // its second copy; for example, preferred B with origins [A, B] tries B, then A.
        for (origin in (listOfNotNull(preferred?.takeIf { it in config.origins }) + config.origins).distinct()) {
            val reply = try {
                transport.login(origin, saved.email, saved.password, client, config.dnsBackup)
            } catch (error: IOException) {
                unreachable = error
                continue
            }
            // Only IOException moves on, so any other failure from the transport propagates at
            // once.
            return accept(origin, reply, saved, config)
        }
        // The fallback error is thrown only when there are no origins to try.
        throw unreachable ?: IOException("No login origin")
    }

    private suspend fun accept(origin: String, reply: LoginReply, saved: SavedCredentials, config: DomainConfig): RefreshResult {
        val account = reply.account()
        // Old nodes and the announcement read date carry over only when the stored account has the
        // same name, ignoring case.
        val previous = sessions.read()?.takeIf { it.account.name.equals(account.name, ignoreCase = true) }
        var nodes = previous?.nodes.orEmpty()
        var updated = false
        var issue: DeviceIssue? = null
        // An account at level 0 or below gets an empty node list and no subscription fetch.
        val notice = if (account.level <= 0) {
            nodes = emptyList()
            "登录成功，当前账户没有可用套餐"
        } else try {
            val url = Enlink.validateUrl(Enlink.decrypt(reply.enlink.orEmpty(), enlinkKey))
            nodes = Subscription.parse(transport.subscription(url, config.dnsBackup))
            updated = true
            "已更新 ${nodes.size} 个节点"
        } catch (error: Exception) {
            // The previous nodes stay; the reason goes into the notice.
            if (error is CancellationException) throw error
            issue = DevicePolicy.issue(error)
            safeMessage(error)
        }
        // Storing the answering origin makes the next refreshSaved try it first.
        val session = Session(account, nodes, previous?.announcementReadDate, origin)
        sessions.write(session)
        // Credentials are saved even when the node update failed, because the login itself
        // succeeded.
        credentials.write(saved)
        return RefreshResult(session, updated, notice, issue)
    }

    @Synchronized
    fun markAnnouncementRead(name: String, date: String): Session? {
        // Returns null when nothing is stored or the stored account has another name.
        val session = sessions.read()?.takeIf { it.account.name.equals(name, ignoreCase = true) } ?: return null
        return session.copy(announcementReadDate = AnnouncementPolicy.readDateAfter(session.announcementReadDate, date))
            .also(sessions::write)
    }

    fun logout() {
        sessions.clear()
        credentials.clear()
    }
}

/**
 * Order: a non-blank reason from the server, then DevicePolicy's message for the code, then HTTP
 * status or code. On 503 the request id is appended, cut to 128 characters.
 */
fun safeMessage(e: Exception): String = when (e) {
    is ApiFailure -> e.reason?.takeIf { it.isNotBlank() } ?: DevicePolicy.message(e.code) ?: when {
        e.http == 401 || e.code == "invalid_credentials" -> "邮箱或密码错误"
        e.http == 403 || e.code == "account_unavailable" || e.code == "subscription_unavailable" -> "账户或套餐不可用，请检查套餐或联系客服"
        e.http == 429 || e.code == "rate_limited" -> "请求过于频繁，请在限流结束后重试"
        e.http == 503 || e.code == "service_unavailable" -> "服务暂时不可用，请稍后重试" + (e.requestId?.take(128)?.let { "（请求编号：$it）" } ?: "")
        e.http == 410 -> "订阅地址失效，重新获取仍失败，请稍后更新"
        e.http == 404 -> "暂时没有可用节点"
        else -> "服务返回异常（HTTP ${e.http}）"
    }
    is ClientFailure -> e.message ?: "操作失败"
    is IOException -> "网络中断，请稍后重试"
    is IllegalArgumentException -> "输入或服务配置格式不正确"
    else -> "操作未完成，请稍后重试"
}
