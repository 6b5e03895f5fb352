/*
 * Holds an immutable snapshot of the screen: startup and busy flags, session, notice text, config
 * source, engine state, routing mode and selected index. It also carries an optional update offer,
 * source message, device issue and suffix, and its defaults describe the state before login.
 */
package com.evvolin.android

import com.evvolin.core.DeviceIssue
import com.evvolin.core.EngineState
import com.evvolin.core.RoutingMode
import com.evvolin.core.Session
import com.evvolin.core.UpdateOffer

data class UiState(
    val initializing: Boolean = true,
    val busy: Boolean = false,
    val session: Session? = null,
    val notice: String = "登录后获取线路",
    val source: String = "https://config.example/s.json",
    val engine: EngineState = EngineState(),
    val mode: RoutingMode = RoutingMode.AUTO,
    val selectedIndex: Int = 0,
    val updateOffer: UpdateOffer? = null,
    val sourceMessage: String? = null,
    val deviceIssue: DeviceIssue? = null,
    val suffix: String? = null
)
