// Stand-in for io.nekohasekai.libbox, the Android binding of the sing-box core, which no registry
// here serves. It holds the members the app calls. It routes no traffic: a service checks its
// config, opens the TUN that the tun inbound describes through the platform and runs the
// platform's default-interface monitor while it is up.
package io.nekohasekai.libbox

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Libbox {
    @Volatile
    private var options: SetupOptions? = null

    fun setup(options: SetupOptions) {
        this.options = options
    }

    // Rejects text that isn't a JSON config with a tun inbound.
    fun checkConfig(config: String) {
        // Only the tun inbound is looked for; the outbounds, route and DNS sections are not
        // validated at all, unlike the sing-box check, which builds the whole configuration and
        // accepts one without a tun inbound.
        tunInbound(config)
    }

    fun newService(config: String, platform: PlatformInterface): BoxService {
        checkNotNull(options) { "Libbox.setup was not called" }
        checkConfig(config)
        return BoxService(config, platform)
    }

    internal fun tunInbound(config: String): JsonObject =
        Json.parseToJsonElement(config).jsonObject["inbounds"]?.jsonArray
            ?.map { it.jsonObject }?.firstOrNull { it["type"]?.jsonPrimitive?.content == "tun" }
            ?: throw IllegalArgumentException("config has no tun inbound")
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
}

class BoxService internal constructor(private val config: String, private val platform: PlatformInterface) {
    private var tun = -1
    private var monitor: InterfaceUpdateListener? = null

    /** The interface the monitor last reported: name and index. */
    var defaultInterface: Pair<String, Int>? = null
        private set

    fun start() {
        tun = platform.openTun(TunOptions(Libbox.tunInbound(config)))
        val route = Json.parseToJsonElement(config).jsonObject["route"]?.jsonObject
        if (route?.get("auto_detect_interface")?.jsonPrimitive?.boolean == true) {
            monitor = object : InterfaceUpdateListener {
                override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
                    defaultInterface = name to index
                }
            }.also(platform::startDefaultInterfaceMonitor)
        }
    }

    // The TUN descriptor stays the platform's to close; the service stops using it.
    fun close() {
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
        defaultInterface = null
        tun = -1
    }
}

class TunOptions internal constructor(inbound: JsonObject) {
    private val addresses = inbound["address"]?.jsonArray.orEmpty().map {
        val (address, prefix) = it.jsonPrimitive.content.split('/')
        RoutePrefix(address, prefix.toInt())
    }
    private val inet4 = addresses.filter { ':' !in it.address() }
    private val inet6 = addresses.filter { ':' in it.address() }

    val mtu = inbound["mtu"]?.jsonPrimitive?.int ?: 9000
    val autoRoute = inbound["auto_route"]?.jsonPrimitive?.boolean == true
    val inet4Address get() = RoutePrefixIterator(inet4)
    val inet6Address get() = RoutePrefixIterator(inet6)

    // DNS is answered at the address after the tunnel's own IPv4 address.
    val dnsServerAddress = StringBox(inet4.firstOrNull()?.let {
        val bytes = InetAddress.getByName(it.address()).address
        bytes[3] = (bytes[3] + 1).toByte()
        InetAddress.getByAddress(bytes).hostAddress
    }.orEmpty())

    // auto_route sends everything of each address family into the tunnel.
    val inet4RouteRange get() = RoutePrefixIterator(if (inet4.isEmpty()) emptyList() else listOf(RoutePrefix("0.0.0.0", 0)))
    val inet6RouteRange get() = RoutePrefixIterator(if (inet6.isEmpty()) emptyList() else listOf(RoutePrefix("::", 0)))
}

class StringBox(val value: String)

class RoutePrefix(private val host: String, private val length: Int) {
    fun address() = host
    fun prefix() = length
}

class RoutePrefixIterator(values: List<RoutePrefix>) {
    private val iterator = values.iterator()
    fun hasNext() = iterator.hasNext()
    fun next(): RoutePrefix = iterator.next()
}

interface PlatformInterface {
    fun localDNSTransport(): LocalDNSTransport
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun writeLog(message: String?)
    fun useProcFS(): Boolean
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): Int
    fun packageNameByUid(uid: Int): String
    fun uidByPackageName(packageName: String): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun clearDNSCache()
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun sendNotification(notification: Notification)
    fun systemCertificates(): StringIterator?
    fun underNetworkExtension(): Boolean
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(ctx: ExchangeContext, message: ByteArray)
    fun lookup(ctx: ExchangeContext, network: String, domain: String)
}

/** One DNS exchange: the transport answers it or registers what stops it. */
class ExchangeContext {
    var answer: ByteArray? = null
        private set
    private var cancel: (() -> Unit)? = null

    fun rawSuccess(message: ByteArray) {
        answer = message
    }

    fun onCancel(callback: () -> Unit) {
        cancel = callback
    }
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    private var index = 0
    private var name = ""
    private var mtu = 0
    private var flags = 0
    private var metered = false
    private var addresses: StringIterator? = null
    private var dnsServer: StringIterator? = null
    var type = 0

    fun setIndex(value: Int) { index = value }
    fun setName(value: String) { name = value }
    fun setMTU(value: Int) { mtu = value }
    fun setAddresses(value: StringIterator) { addresses = value }
    fun setFlags(value: Int) { flags = value }
    fun setDNSServer(value: StringIterator) { dnsServer = value }
    fun setMetered(value: Boolean) { metered = value }
}

class WIFIState

class Notification
