/*
 * Exercises AccountRepository against a local ApiServer, with in-memory stores standing in for
 * saved sessions and credentials. The origin list puts a port with nothing listening ahead of the
 * live server, so a successful login must move past a connection failure to the next origin.
 * repository() builds a fresh repository each time and can swap the origin list and the key passed
 * in, while the stores stay shared across calls so later calls see what earlier ones saved. Each
 * test then reads the stores back to check what was kept or cleared.
 */
package com.evvolin.core

import com.evvolin.stub.ApiServer
import com.evvolin.stub.ApiServer.Companion.FREE
import com.evvolin.stub.ApiServer.Companion.PASSWORD
import com.evvolin.stub.ApiServer.Companion.USER
import java.io.IOException
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRepositoryTest {
    /**
     * A random 32-byte key, Base64 encoded, given to both the server and, by default, the
     * repository.
     */
    private val key = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    private val server = ApiServer(key)
    /**
     * Binds an ephemeral port and closes the socket at once, so this origin names a port where
     * nothing is listening and connecting to it fails.
     */
    private val deadOrigin = ServerSocket(0).use { "https://localhost:${it.localPort}" }
    /**
     * The dead origin comes first in the list, so every default login has to fall back to
     * server.origin.
     */
    private val config = DomainConfig(listOf(deadOrigin, server.origin), server.origin, server.origin)

    /**
     * Holds only what the repository last wrote, or null after clear, so tests assert on value
     * directly.
     */
    private val sessions = object : SessionStore {
        var value: Session? = null
        override fun read() = value
        override fun write(value: Session) { this.value = value }
        override fun clear() { value = null }
    }
    private val credentials = object : CredentialStore {
        var value: SavedCredentials? = null
        override fun read() = value
        override fun write(value: SavedCredentials) { this.value = value }
        override fun clear() { value = null }
    }

    private fun repository(origins: List<String> = config.origins, enlinkKey: String = key): AccountRepository {
        val store = object : DomainStore {
            // Each read returns the same snapshot with only the origins replaced; write is
            // ignored, so nothing the repository stores changes what later reads return.
            override fun read() = DomainSnapshot(config.copy(origins = origins), "${server.origin}/s.json")
            override fun write(value: DomainSnapshot) = Unit
        }
        // The installation id supplier returns 88 characters, the same length
        // InstallationIdentityTest expects of an encrypted id.
        return AccountRepository(Transport(), sessions, credentials, DomainRepository(Transport(), store),
            { ClientDevice(installation_id = "x".repeat(88)) }, enlinkKey)
    }

    /**
     * login is a suspend call, so tests run it with runBlocking on the test thread.
     */
    private fun login(email: String = USER, repository: AccountRepository = repository()) =
        runBlocking { repository.login(email, PASSWORD) }

    @After
    fun tearDown() = server.close()

    @Test
    fun loginFallsBackToNextOriginAndSavesSession() {
        val result = login()
        assertEquals(server.origin, result.session.loginOrigin)
        assertEquals(result.session, sessions.value)
        assertEquals(USER to PASSWORD, credentials.value!!.let { it.email to it.password })
        assertTrue(result.subscriptionUpdated)
        assertEquals(3, result.session.nodes.size)
        assertEquals("已更新 3 个节点", result.notice)
    }

    @Test
    fun serverAnswerIsFinal() {
        // The same server under a second spelling: moving on would count a second sign-in.
        val repository = repository(listOf(server.origin, "${server.origin}/"))
        val error = assertThrows(ApiFailure::class.java) { runBlocking { repository.login(USER, "wrong") } }
        assertEquals(401, error.http)
        // The server counts one sign-in only, so the 401 from the first spelling ended the login
        // without trying the second one.
        assertEquals(1, server.logins.get())
        assertNull(sessions.value)
        assertNull(credentials.value)
    }

    @Test
    fun accountWithoutPlanGetsNoNodes() {
        val result = login(FREE)
        assertEquals(emptyList<Node>(), result.session.nodes)
        assertFalse(result.subscriptionUpdated)
        assertEquals("登录成功，当前账户没有可用套餐", result.notice)
    }

    @Test
    fun refusedRefreshClearsSavedLogin() {
        login()
        // The saved credentials now hold the old password, so the refresh below gets a 401 and
        // must clear both stores.
        server.changePassword(USER, "changed")
        val error = assertThrows(ApiFailure::class.java) { runBlocking { repository().refreshSaved(config) } }
        assertEquals(401, error.http)
        assertNull(sessions.value)
        assertNull(credentials.value)
    }

    @Test
    fun unreachableRefreshKeepsSavedLogin() {
        val session = login().session
        // With the server closed the refresh fails with an IOException, and unlike the 401 case
        // the saved session and credentials stay as they were.
        server.close()
        assertThrows(IOException::class.java) { runBlocking { repository().refreshSaved(config) } }
        assertEquals(session, sessions.value)
        assertEquals(USER, credentials.value?.email)
    }

    @Test
    fun announcementReadDateOnlyMovesForward() {
        val repository = repository()
        login(repository = repository)
        val late = "2026-12-01 09:00:00"
        // The first call stores the later time; a call with an earlier time keeps it and still
        // returns the session; a call for "other" returns null and changes nothing.
        assertEquals(late, repository.markAnnouncementRead("user", late)?.announcementReadDate)
        assertEquals(late, repository.markAnnouncementRead("user", "2026-11-01 09:00:00")?.announcementReadDate)
        assertNull(repository.markAnnouncementRead("other", "2026-12-31 09:00:00"))
        assertEquals(late, sessions.value?.announcementReadDate)
    }

    @Test
    fun failedNodeUpdateKeepsPreviousNodes() {
        val nodes = login().session.nodes
        // The second login runs with a different key argument: the login itself succeeds, but the
        // node update fails and the nodes from the first login are kept in the result and in the
        // store.
        val result = login(repository = repository(enlinkKey = ""))
        assertEquals("尚未配置 Enlink 密钥，账户已登录，节点暂无法更新", result.notice)
        assertFalse(result.subscriptionUpdated)
        assertEquals(nodes, result.session.nodes)
        assertEquals(nodes, sessions.value?.nodes)
    }
}
