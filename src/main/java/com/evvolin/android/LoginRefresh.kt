package com.evvolin.android

import com.evvolin.core.RefreshResult

/** Records the active domain snapshot and refreshes the account with the given credentials. */
suspend fun MainViewModel.loginRefresh(email: String, password: String): RefreshResult {
    val current = graph()
    val snapshot = current.domains.activeSnapshot()
    // The snapshot is recorded before the refresh, so the logged config is the same one passed to
    // refresh.
    current.recordDomainSnapshot("account.login_config", snapshot, mapOf("trigger" to "manual"))
    return current.accounts.refresh(snapshot.snapshot.config, email, password) { changed ->
        if (changed) {
            running = true
            // Routes are reapplied only when refresh reports a change, and running is cleared on
            // both success and failure.
            graph().controller.execute(TrustSingBoxConfig(additive = false)).fold(
                onSuccess = { result -> status = result.toString(); running = false },
                onFailure = { error -> status = redact(error.message ?: "Route apply failed"); running = false },
            )
        }
        graph().recordAppEvent(
            action = "account.domain_refresh",
            result = "updated",
            metadata = mapOf(
                "route_apply_started" to changed.toString(),
            ),
        )
    }
}
