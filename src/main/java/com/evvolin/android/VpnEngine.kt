package com.evvolin.android

import android.content.Context
import android.content.Intent
import com.evvolin.core.DomainRepository
import com.evvolin.core.EngineState
import com.evvolin.core.EngineStatus
import com.evvolin.core.Node
import com.evvolin.core.ProxyEngine
import com.evvolin.core.RoutingMode
import com.evvolin.core.RoutingRules
import com.evvolin.core.SingBoxConfig
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Hands VPN requests to EvvolinVpnService, which publishes the states it reaches. */
class VpnEngine(private val context: Context, private val domains: DomainRepository) : ProxyEngine {
    private val mutable = MutableStateFlow(EngineState())
    override val state: StateFlow<EngineState> = mutable.asStateFlow()

    /** The request being started; the service drops a start whose request is no longer pending. */
    @Volatile
    var pending: VpnRequest? = null

    fun publish(value: EngineState) {
        mutable.value = value
    }

    override suspend fun connect(node: Node, rules: RoutingRules, mode: RoutingMode) {
        val request = VpnRequest(
            SingBoxConfig.create(node, rules, mode),
            node.name,
            URI(node.uri).host.orEmpty(),
            domains.current().config.dnsBackup,
        )
        pending = request
        publish(EngineState(EngineStatus.STARTING, node.name, "正在连接…"))
        send(EvvolinVpnService.CONNECT)
    }

    override suspend fun disconnect() {
        pending = null
        // With no service running there is nothing to wait for.
        if (state.value.status == EngineStatus.STOPPED || state.value.status == EngineStatus.FAILED) {
            publish(EngineState())
            return
        }
        publish(EngineState(EngineStatus.STOPPING, state.value.nodeName, "正在断开…"))
        send(EvvolinVpnService.DISCONNECT)
    }

    private fun send(action: String) {
        context.startService(Intent(context, EvvolinVpnService::class.java).setAction(action))
    }
}
