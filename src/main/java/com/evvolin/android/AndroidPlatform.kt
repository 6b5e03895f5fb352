/*
 * Implements the libbox platform interface for an Android VPN service. It protects core sockets
 * from the tunnel, opens the TUN, maps connections and UIDs to apps, and answers raw DNS queries.
 * A ConnectivityManager callback keeps a map of non-VPN internet networks, and publishNetwork
 * picks one of them as the underlying network. Each time that choice changes, it rebuilds a DNS
 * resolver bound to the chosen network. DNS exchanges use that bound resolver when one exists and
 * otherwise a resolver whose sockets are only protected. startDefaultInterfaceMonitor begins
 * tracking and closeMonitor resets it, and both take the platform's monitor lock, which guards the
 * shared network and resolver state.
 */
package com.evvolin.android

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.system.OsConstants
import com.evvolin.core.DirectDns
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * nodeHost is passed to every DNS exchange and to the core-log classifier, and dnsBackup is handed
 * to every resolver this class builds.
 */
class AndroidPlatform(
    private val vpn: EvvolinVpnService,
    private val diagnostics: DiagnosticLog,
    private val nodeHost: String,
    private val dnsBackup: List<String>
) : PlatformInterface {
    /**
     * Each field starts null and is filled by whichever callback arrives first, so a state can be
     * partly known; a null blocked value is reported as "unknown".
     */
    private data class NetworkState(
        var links: LinkProperties? = null,
        var capabilities: NetworkCapabilities? = null,
        var blocked: Boolean? = null
    )

    private val connectivity = vpn.getSystemService(ConnectivityManager::class.java)
    /**
     * Insertion order matters: maxByOrNull returns the first of equally scored entries, so ties go
     * to the network seen earliest.
     */
    private val networks = linkedMapOf<Network, NetworkState>()
    /**
     * Fallback resolver for the platform's whole lifetime. Both socket factories only protect the
     * socket from the tunnel and throw when protection is refused. closeMonitor never clears it.
     */
    private val protectedDns = resolver(
        VpnDnsSockets({ socket ->
            if (!vpn.protect(socket)) throw VpnSocketProtectionRejected()
        }, { socket ->
            if (!vpn.protect(socket)) throw VpnSocketProtectionRejected()
        }, DirectDns.SocketStage.PROTECT),
        "protected_default"
    )
    private val nativeDiagnostic = NativeDiagnostic(nodeHost)
    /**
     * Written under the lock but read by publishNetwork, whose null check also stops publishing
     * after closeMonitor.
     */
    @Volatile
    private var listener: InterfaceUpdateListener? = null
    /**
     * Identity of the live callback; events from an older callback compare unequal and are
     * dropped.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Null whenever no network is selected, which sends DNS exchanges straight to protectedDns.
     */
    private var directDns: DirectDns? = null
    private var dnsNetwork: Network? = null
    /**
     * Last diagnostic field map recorded, so identical network states are logged only once.
     */
    private var lastNetworkState: Map<String, String>? = null
    /**
     * Incremented on each change of selected network and reset to 0 by closeMonitor, so resolver
     * diagnostics can be matched to a selection.
     */
    private var networkGeneration = 0
    /**
     * Builds a DirectDns whose diagnostic records get the binding name plus, when given, transport
     * and generation; e.g. the resolver bound for generation 3 on Wi-Fi tags records
     * network_binding=explicit, network_transport=wifi, network_generation=3.
     */
    private fun resolver(
        sockets: VpnDnsSockets, binding: String, transport: String? = null,
        generation: Int? = null
    ) = DirectDns(dnsBackup, sockets.tcpFactory, sockets::openUdp, { fields ->
        diagnostics.record(
            "vpn.dns_resolver",
            fields + buildMap {
                put("network_binding", binding)
                transport?.let { put("network_transport", it) }
                generation?.let { put("network_generation", it.toString()) }
            })
    }, ::androidSocketErrorFields)

    /**
     * Only raw DNS messages are supported, so the core must call exchange, and lookup always
     * throws.
     */
    private val dnsTransport = object : LocalDNSTransport {
        override fun raw(): Boolean = true

        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            // Reads the resolver and its generation together under the lock, then runs the
            // exchange outside it, so a slow query never blocks network updates and the fallback
            // record names the generation that query actually used.
            val (current, routeGeneration) = synchronized(this@AndroidPlatform) {
                directDns to networkGeneration
            }
            // With a bound resolver, protectedDns is passed as its fallback and each fallback is
            // recorded; without one, the query goes straight to protectedDns. In both cases
            // cancellation is registered on the exchange context.
            ctx.rawSuccess(current?.exchange(message, nodeHost, protectedDns, { scope, outcome ->
                diagnostics.record(
                    "vpn.dns_binding_fallback", mapOf(
                        "scope" to scope,
                        "outcome" to outcome,
                        "network_binding" to "protected_default",
                        "from_network_generation" to routeGeneration.toString()
                    )
                )
            }) { onCancel -> ctx.onCancel(onCancel) } ?: protectedDns.exchange(
                message, nodeHost
            ) { onCancel -> ctx.onCancel(onCancel) })
        }

        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            throw UnsupportedOperationException("Raw DNS only")
        }
    }

    override fun localDNSTransport(): LocalDNSTransport = dnsTransport
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * A false return from protect is turned into an exception so it is recorded and rethrown like
     * any other failure.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        try {
            if (!vpn.protect(fd)) throw VpnSocketProtectionRejected()
        } catch (error: Exception) {
            diagnostics.record(
                "vpn.socket_protect", mapOf(
                    "stage" to "socket_protect",
                    "outcome" to "failed",
                    "cause" to error.javaClass.simpleName
                ) + androidSocketErrorFields(error)
            )
            throw error
        }
    }

    /**
     * Failures are recorded with socket error fields and rethrown to the core.
     */
    override fun openTun(options: TunOptions): Int = try {
        vpn.establishTun(options)
    } catch (error: Exception) {
        diagnostics.record(
            "vpn.tun_setup", mapOf(
                "outcome" to "failed",
                "cause" to error.javaClass.simpleName
            ) + androidSocketErrorFields(error)
        )
        throw error
    }

    override fun writeLog(message: String?) {
        // Only messages that the classifier maps to fields are recorded; null messages and
        // unclassified messages are dropped.
        message?.let(nativeDiagnostic::classify)?.let { diagnostics.record("vpn.core_error", it) }
    }

    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        // Returns -1 below Q, matching useProcFS, which has the core read proc entries itself on
        // those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        return connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort)
        )
    }

    /**
     * Returns an empty string when the UID has no packages, and the first name when several
     * packages share it.
     */
    override fun packageNameByUid(uid: Int): String =
        vpn.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()

    /**
     * getApplicationInfo throws for an unknown package instead of returning a value.
     */
    override fun uidByPackageName(packageName: String): Int =
        vpn.packageManager.getApplicationInfo(packageName, 0).uid

    @Synchronized override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Unregisters any earlier callback and clears all state first, so repeated starts never
        // leave two callbacks feeding the map.
        closeMonitor()
        this.listener = listener
        for (network in connectivity.allNetworks) {
            val capabilities = connectivity.getNetworkCapabilities(network)
            val links = connectivity.getLinkProperties(network)
            // Seeds the map with networks that already qualify, so the first publish below can
            // select one before any callback fires.
            if (capabilities != null && usableForDns(capabilities) && links != null) {
                networks[network] = NetworkState(links, capabilities)
            }
        }
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = update(
                this,
                network
            ) { it.links = properties }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) = update(this, network) { it.capabilities = capabilities }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) = update(
                this,
                network
            ) { it.blocked = blocked }

            // Like update, this ignores a stale callback, then drops the network and reselects.
            override fun onLost(network: Network) =
                synchronized(this@AndroidPlatform) {
                    if (callback === this) {
                        networks.remove(network)
                        publishNetwork()
                    }
                }
        }
        callback = networkCallback
        // The request lacks NOT_SUSPENDED, so suspended networks can still enter the map;
        // publishNetwork filters them out through usableForDns.
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build(), networkCallback
        )
        // Publishes the seeded state at once, so the listener gets an interface even if no
        // callback ever arrives.
        publishNetwork()
    }

    @Synchronized
    private fun update(
        source: ConnectivityManager.NetworkCallback,
        network: Network,
        change: (NetworkState) -> Unit
    ) {
        if (callback !== source) return
        // An unseen network gets an empty state, which stays out of selection until capabilities
        // and an interface name arrive.
        change(networks.getOrPut(network, ::NetworkState))
        publishNetwork()
    }

    /**
     * NOT_SUSPENDED is checked only from P onward.
     */
    private fun usableForDns(capabilities: NetworkCapabilities): Boolean =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
                ))

    @Synchronized
    private fun publishNetwork() {
        val callback = listener ?: return
        val active = connectivity.activeNetwork
        // A network qualifies only with known, usable capabilities and a non-blank interface name.
        val usable = networks.filter { (_, state) ->
            val capabilities = state.capabilities
            capabilities != null && usableForDns(capabilities) &&
                    !state.links?.interfaceName.isNullOrBlank()
        }
        // Prefers validated networks, then Wi-Fi, then the network already used for DNS.
        fun score(network: Network, state: NetworkState): Int {
            val capabilities = state.capabilities
            // Example: a validated cellular network already used for DNS scores 4+0+1=5, which
            // beats an unvalidated Wi-Fi network scoring 0+2+0=2.
            return (if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 4 else 0) + (if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 2 else 0) + if (network == dnsNetwork) 1 else 0
        }
        // The system's active network wins whenever it qualifies, and the score only decides among
        // the rest.
        val selected = usable.entries.firstOrNull { it.key == active } ?: usable.maxByOrNull { (network, state) ->
            score(
                network, state
            )
        }
        val name = selected?.value?.links?.interfaceName.orEmpty()
        // An empty name, a missing interface or a failed lookup all give index -1.
        val index = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
        val transport = selected?.value?.capabilities?.let {
            when {
                it.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) -> "wifi"

                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                it.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                ) -> "ethernet"

                else -> "other"
            }
        } ?: "none"
        val selectedNetwork = selected?.key
        // The resolver is rebuilt only when the selection changes, so ordinary callbacks keep
        // in-flight queries on the same resolver. E.g. moving from Wi-Fi to cellular raises the
        // generation from 1 to 2, and losing every network sets directDns to null.
        if (selectedNetwork != dnsNetwork) {
            networkGeneration += 1
            directDns = selectedNetwork?.let { selected ->
                resolver(VpnDnsSockets({ socket ->
                    selected.bindSocket(socket)
                }, { socket ->
                    selected.bindSocket(socket)
                }, DirectDns.SocketStage.BIND), "explicit", transport, networkGeneration)
            }
            dnsNetwork = selectedNetwork
        }
        // Runs on every publish, and the returned result is logged as underlying_update_accepted.
        val underlyingAccepted = vpn.setUnderlyingNetworks(selectedNetwork?.let { arrayOf(it) })
        val links = selected?.value?.links
        val fields = buildMap {
            put("transport", transport)
            put("interface_available", (index >= 0).toString())
            put(
                "validated",
                (selected?.value?.capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                ) == true).toString()
            )
            put("candidate_count", usable.size.toString())
            put(
                "wifi_candidate",
                usable.any { it.value.capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                    .toString())
            put(
                "cellular_candidate",
                usable.any { it.value.capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
                    .toString())
            put("selected_active", (selectedNetwork?.equals(active) == true).toString())
            put("network_generation", networkGeneration.toString())
            put("blocked_by_system", selected?.value?.blocked?.toString() ?: "unknown")
            put("underlying_update_accepted", underlyingAccepted.toString())
            if (links != null) {
                put(
                    "ipv4_address",
                    links.linkAddresses.any { it.address is Inet4Address }.toString()
                )
                put(
                    "ipv6_address",
                    links.linkAddresses.any {
                        // Link-local IPv6 addresses are excluded, so only routable-scope addresses
                        // count.
                        it.address is Inet6Address && !it.address.isLinkLocalAddress
                    }.toString()
                )
                put(
                    "ipv4_default_route",
                    links.routes.any { it.isDefaultRoute && it.destination.address is Inet4Address }
                        .toString()
                )
                put(
                    "ipv6_default_route",
                    links.routes.any { it.isDefaultRoute && it.destination.address is Inet6Address }
                        .toString()
                )
                // isPrivateDnsActive exists only from P onward, so the field is left out before
                // that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    put("private_dns_active", links.isPrivateDnsActive.toString())
                }
            }
        }
        // lastNetworkState is null after closeMonitor, so the first publish of a new session
        // always records.
        if (fields != lastNetworkState) {
            lastNetworkState = fields
            diagnostics.record("vpn.underlying_network", fields)
        }
        // Metered is true only when capabilities are known and lack NOT_METERED. With no selection
        // the listener gets an empty name, index -1 and not metered, and it is called on every
        // publish even when nothing changed.
        callback.updateDefaultInterface(
            name, index,
            selected?.value?.capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
            false
        )
    }

    /**
     * The passed listener is ignored, and whichever monitor is active gets closed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) = closeMonitor()

    @Synchronized
    fun closeMonitor() {
        listener = null
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        networks.clear()
        directDns = null
        dnsNetwork = null
        lastNetworkState = null
        networkGeneration = 0
    }

    /**
     * Queries the system directly instead of reading the monitor map, so it works whether or not a
     * monitor is running.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val items = connectivity.allNetworks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return@mapNotNull null
            val links = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            // Networks whose interface name has no matching Java interface are skipped.
            val java = NetworkInterface.getByName(links.interfaceName) ?: return@mapNotNull null
            io.nekohasekai.libbox.NetworkInterface().apply {
                setIndex(java.index);
                setName(java.name)
                // From Q onward the link MTU is preferred when positive, and otherwise the Java
                // interface MTU is used.
                setMTU(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && links.mtu > 0) links.mtu else java.mtu)
                setAddresses(Strings(links.linkAddresses.map { it.toString() }))
                setFlags(OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_MULTICAST)
                // Transports are checked in order, so a network reporting both Wi-Fi and cellular
                // gets 0.
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) -> 1

                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    ) -> 2

                    else -> 3
                }
                // Addresses without a host string are dropped.
                setDNSServer(Strings(links.dnsServers.mapNotNull { it.hostAddress }))
                setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            }
        }
        // The list is built eagerly, so the iterator reflects the networks at call time.
        val iterator = items.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext(): Boolean = iterator.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
        }
    }

    /**
     * These platform features are fixed off or empty and have no behaviour here.
     */
    override fun clearDNSCache() = Unit
    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    override fun sendNotification(notification: Notification) = Unit
    override fun systemCertificates(): StringIterator? = null
    override fun underNetworkExtension(): Boolean = false

    /**
     * Consumes its copy as it iterates: len reports the remaining count, which shrinks with each
     * next, and next on an empty iterator returns an empty string.
     */
    private class Strings(values: List<String>) : StringIterator {
        private val values = values.toMutableList()
        override fun len(): Int = values.size
        override fun hasNext(): Boolean = values.isNotEmpty()
        override fun next(): String = if (values.isEmpty()) "" else values.removeAt(0)
    }
}
