/*
 * Engine connection state, which defaults to stopped with no node name and a fixed message.
 */
package com.evvolin.core

data class EngineState(
    val status: EngineStatus = EngineStatus.STOPPED,
    val nodeName: String = "",
    val message: String = "未连接",
)
