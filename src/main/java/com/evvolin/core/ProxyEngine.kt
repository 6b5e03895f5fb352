/*
 * Proxy engine contract with connect and disconnect calls and a StateFlow status, plus a helper
 * that disconnects and then suspends until the status reads STOPPED.
 */
package com.evvolin.core

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

interface ProxyEngine {
    val state: StateFlow<EngineState>
    suspend fun connect(node: Node, rules: RoutingRules, mode: RoutingMode)
    suspend fun disconnect()
}

suspend fun ProxyEngine.disconnectAndAwait(timeoutMillis: Long = 10_000) {
    disconnect()
    // If STOPPED is not seen within the timeout, this throws TimeoutCancellationException; if the
    // current state is already STOPPED, first returns at once.
    withTimeout(timeoutMillis) {
        state.first { it.status == EngineStatus.STOPPED }
    }
}
