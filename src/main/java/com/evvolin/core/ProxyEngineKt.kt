@file:JvmName("ProxyEngineKt")

package com.evvolin.core

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

suspend fun ProxyEngine.disconnectAndAwait(timeoutMillis: Long = 10_000) {
    disconnect()
    // Throws TimeoutCancellationException if STOPPED is not seen within timeoutMillis.
    withTimeout(timeoutMillis) {
        state.first { it.status == EngineStatus.STOPPED }
    }
}
