/*
 * Holds the active domain configuration snapshot. It starts from the store's cached copy if that
 * copy validates, and otherwise uses the built-in default. refresh checks the address, downloads,
 * parses and saves, in that order, under a mutex. It then swaps the volatile reference that
 * current and activeSnapshot read. A failing stage is rethrown as ConfigSourceFailure naming that
 * stage, and the old snapshot stays active.
 */
package com.evvolin.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DomainRepository(
    private val transport: Transport,
    private val store: DomainStore,
) {
    private val mutex = Mutex()

    // A cached snapshot that cannot be read or fails validation falls back to the built-in one.
    @Volatile
    private var active = runCatching {
        store.read()?.run {
            require(config.origins.isNotEmpty())
            config.origins.forEach(::loginOrigin)
            httpsUrl(config.shop, true)
            httpsUrl(config.website, true)
            httpsUrl(config.rulesUrl)
            httpsUrl(source)
            // Keeps the cached snapshot but replaces its DNS backup with the normalized value.
            copy(config = config.copy(dnsBackup = normalizeDnsBackup(config.dnsBackup)))
        }
    }.getOrNull()
        ?.let { ActiveDomainSnapshot(it, DomainSnapshotOrigin.CACHE) }
        ?: ActiveDomainSnapshot(
            DomainSnapshot(DomainConfig.DEFAULT, Endpoints.DOMAINS),
            DomainSnapshotOrigin.BUILTIN,
        )

    fun current() = active.snapshot

    fun activeSnapshot() = active

    suspend fun refresh(source: String? = null): DomainSnapshot = mutex.withLock {
        val target = source ?: active.snapshot.source
        val url = stage(ConfigSourceStage.ADDRESS) {
            // A source passed by the caller goes through configurationSourceUrl, while the stored
            // source only needs the HTTPS check.
            if (source == null) httpsUrl(target) else configurationSourceUrl(target)
        }
        val content = stage(ConfigSourceStage.DOWNLOAD) {
            transport.domainConfiguration(url, active.snapshot.config.dnsBackup)
        }
        val snapshot = DomainSnapshot(stage(ConfigSourceStage.FORMAT) { DomainParser.parse(content) }, url)
        // Saving before the swap means a failed write leaves the old snapshot active.
        stage(ConfigSourceStage.SAVE) { store.write(snapshot) }
        active = ActiveDomainSnapshot(snapshot, DomainSnapshotOrigin.DOWNLOAD)
        snapshot
    }

    private inline fun <T> stage(stage: ConfigSourceStage, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        // Cancellation passes through unwrapped, so the coroutine still cancels.
        if (e is CancellationException) throw e
        throw ConfigSourceFailure(stage, e)
    }
}
