/*
 * Holds the active routing rules in memory, starting from the stored snapshot or the built-in set,
 * whichever has the newer updated_at. Calls to refresh run one at a time under a mutex. A fetch is
 * skipped while the snapshot's source matches and its nextFetchMillis has not passed. Otherwise
 * refresh downloads and parses, keeps the newer rules, and persists a snapshot that schedules the
 * next fetch. current reads the volatile field without locking.
 */
package com.evvolin.core

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

class RulesRepository(
    private val transport: Transport,
    private val store: RulesStore,
    private val now: () -> Long = System::currentTimeMillis,
    private val source: () -> String = { "https://cdn.example/routing-rules.json" },
) {
    private val mutex = Mutex()
    @Volatile private var active: RoutingRules = RoutingRules.BUILTIN
    // A stored snapshot whose rules no longer round-trip through the parser is ignored.
    private var snapshot: RulesSnapshot? = runCatching { store.read()?.also { RulesParser.parse(wireJson.encodeToString(it.rules)) } }.getOrNull()
    init {
        val snap = snapshot
        // On equal timestamps the stored rules win.
        active = if (snap != null && Instant.parse(snap.rules.updated_at) >= Instant.parse(RoutingRules.BUILTIN.updated_at)) snap.rules else RoutingRules.BUILTIN
    }
    fun current(): RoutingRules = active
    suspend fun refresh(): RoutingRules = mutex.withLock {
        val url = httpsUrl(source()); val snap = snapshot
        if (url == snap?.source && now() < (snap?.nextFetchMillis ?: 0L)) return active
        try {
            var rules = RulesParser.parse(transport.json(url, 8L*1024*1024))
            // Rules that are not newer are discarded, but the fetch is still rescheduled.
            if (Instant.parse(rules.updated_at) <= Instant.parse(active.updated_at)) rules = active
            // For example, update_interval_hours 6 sets the next fetch 21,600,000 ms ahead.
            val next = RulesSnapshot(rules, now() + rules.update_interval_hours*3_600_000L, url)
            store.write(next); active = rules; snapshot = next
        } catch (e: Exception) {
            // Rethrown so that coroutine cancellation is not treated as a failed fetch.
            if (e is CancellationException) throw e
            // After a failed fetch, keep the current rules and retry sooner.
            val fallback = RulesSnapshot(active, now() + 15*60_000, url)
            // A failing write is ignored, so the in-memory retry time still applies.
            runCatching { store.write(fallback) }; snapshot = fallback
        }
        active
    }
}
