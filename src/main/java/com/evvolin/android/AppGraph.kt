package com.evvolin.android

import android.content.Context
import com.evvolin.core.AccountRepository
import com.evvolin.core.ActiveDomainSnapshot
import com.evvolin.core.ApiDnsFallback
import com.evvolin.core.DomainRepository
import com.evvolin.core.RulesRepository
import com.evvolin.core.Transport
import java.io.File

/** The application's single set of repositories, stores and the VPN engine. */
class AppGraph(context: Context) {
    private val storage = SecureStorage(context)
    private val device = AndroidClientDevice(context)
    val diagnostics = DiagnosticLog(File(context.noBackupFilesDir, "diagnostics"), context.getString(R.string.diagnostic_log_key))
    val transport = Transport(
        dnsFallback = ApiDnsFallback { diagnostics.record("api.dns", it) },
        reportRequest = { diagnostics.record("api.request", it) },
    )
    val domains = DomainRepository(transport, AndroidDomainStore(storage))
    val rules = RulesRepository(transport, AndroidRulesStore(storage), source = { domains.current().config.rulesUrl })
    val accounts = AccountRepository(
        transport, AndroidSessionStore(storage), AndroidCredentialStore(storage), domains,
        device::current, context.getString(R.string.enlink_key),
    )
    val engine = VpnEngine(context.applicationContext, domains)

    fun installationSuffix(): String = device.suffix()

    /** Records where the active config came from. */
    fun recordDomainSnapshot(event: String, active: ActiveDomainSnapshot, fields: Map<String, String>) =
        diagnostics.record(event, fields + mapOf("origin" to active.origin.name.lowercase(), "source" to active.snapshot.source))

    suspend fun refreshDomains(source: String? = null) = domains.refresh(source)
}
