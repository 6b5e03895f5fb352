package com.evvolin.core

import kotlinx.coroutines.flow.StateFlow

/**
 * disconnectAndAwait watches state until its status is STOPPED.
 */
interface ProxyEngine {
    val state: StateFlow<EngineState>
    suspend fun connect(node: Node, rules: RoutingRules, mode: RoutingMode)
    suspend fun disconnect()
}
