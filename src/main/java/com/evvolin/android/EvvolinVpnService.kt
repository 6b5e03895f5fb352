/*
 * Runs the foreground VPN service that turns the engine's pending request into a running libbox
 * tunnel and tears it down on disconnect, revoke or destroy. onStartCommand queues each start or
 * stop on a one-thread scope, where shutdown always runs before a new BoxService is created and
 * started; that start is expected to open the TUN through establishTun, which sets tun and
 * tunAddress. After connecting, a probe coroutine finds the VPN network's matching address and
 * runs ProxyPathProbe over sockets bound to it. Identity checks against engine.pending drop any
 * start or probe record whose request was cleared or replaced.
 */
package com.evvolin.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.evvolin.core.DirectDns
import com.evvolin.core.EngineState
import com.evvolin.core.EngineStatus
import com.evvolin.core.ProxyPathProbe
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class EvvolinVpnService : VpnService() {
    /**
     * Blocks launched here never run at the same moment, so the start, stop and probe coroutines
     * don't touch box, tun or probeJob concurrently; they interleave only where one suspends, and
     * the start block never suspends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var box: BoxService? = null
    private var tun: ParcelFileDescriptor? = null
    private var platform: AndroidPlatform? = null
    /**
     * Holds the last IPv4 address given to the TUN; the probe uses it to pick out the VPN
     * network's link address.
     */
    private var tunAddress: String? = null
    private var probeJob: Job? = null
    /**
     * Published as the idle message in onDestroy; onRevoke replaces it.
     */
    private var stoppedMessage = "未连接"
    private val engine get() = (application as EvvolinApplication).graph.engine
    private val diagnostics get() = (application as EvvolinApplication).graph.diagnostics

    /**
     * The channel must exist before showNotification posts to CHANNEL.
     */
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(CHANNEL, "VPN 连接", NotificationManager.IMPORTANCE_LOW),
            )
    }

    /**
     * Returns START_NOT_STICKY on every path, so the system does not restart the service on its
     * own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clearing pending first makes any queued or running start for the old request fail its
        // identity check and back out.
        if (intent?.action == DISCONNECT) {
            engine.pending = null
            scope.launch {
                shutdown()
                finish(startId)
            }
            return START_NOT_STICKY
        }
        // Called before anything else on this path, so the service enters the foreground before
        // any slow setup.
        showNotification("正在连接…")
        val request = engine.pending
        if (request == null) {
            scope.launch {
                shutdown()
                finish(startId)
            }
            return START_NOT_STICKY
        }
        scope.launch {
            // Labels the step that failed in the diagnostics event and the failure message; it
            // changes once the config has passed checkConfig.
            var phase = "配置"
            try {
                // Closes any earlier box and TUN before a new one is created.
                shutdown()
                // A disconnect or newer connect that arrived while this block waited has replaced
                // or cleared pending; this start is then stale.
                if (engine.pending !== request) {
                    finish(startId)
                    return@launch
                }
                // prepare returns null only when VPN consent is already held; otherwise check
                // throws and the catch reports a failure in the first phase.
                check(prepare(this@EvvolinVpnService) == null)
                val runtimeRoot = File(noBackupFilesDir, "sing-box").apply { mkdirs() }
                Libbox.setup(
                    SetupOptions().apply {
                        basePath = runtimeRoot.path
                        workingPath = runtimeRoot.path
                        tempPath = cacheDir.path
                        fixAndroidStack = true
                    },
                )
                // Rejects an invalid config before any service or platform object is created.
                Libbox.checkConfig(request.config)
                phase = "内核启动"
                platform = AndroidPlatform(this@EvvolinVpnService, diagnostics, request.nodeHost, request.dnsBackup)
                box = Libbox.newService(request.config, platform!!)
                box!!.start()
                // start is expected to have called establishTun; if no descriptor was set, the
                // start counts as failed.
                check(tun != null) { "TUN not established" }
                // Checked again because start can block a long time, during which a disconnect may
                // arrive.
                if (engine.pending !== request) {
                    shutdown()
                    finish(startId)
                    return@launch
                }
                engine.publish(
                    EngineState(
                        EngineStatus.CONNECTED,
                        request.nodeName,
                        "VPN 隧道已建立",
                    ),
                )
                diagnostics.record(
                    "vpn.tunnel_established",
                    buildMap {
                        put("android_sdk", Build.VERSION.SDK_INT.toString())
                        // isAlwaysOn and isLockdownEnabled exist only from Android Q, so older
                        // devices report just the SDK level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put("always_on", isAlwaysOn.toString())
                            put("lockdown", isLockdownEnabled.toString())
                        }
                    },
                )
                startProxyProbe(request)
                showNotification("已连接 · ${request.nodeName}")
            } catch (error: Exception) {
                diagnostics.record(
                    "vpn.start_failed",
                    mapOf(
                        "phase" to phase,
                        "error_type" to error.javaClass.simpleName,
                    ),
                )
                // Cleanup runs before pending is cleared and FAILED is published, so no half-built
                // box or descriptor survives the failure.
                shutdown()
                engine.pending = null
                engine.publish(
                    EngineState(
                        EngineStatus.FAILED,
                        message = "VPN${phase}失败，请检查节点参数、证书或系统授权",
                    ),
                )
                // Stops the service only if no newer start arrived, so a failed old start cannot
                // stop a newer connection.
                finish(startId)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Builds the VPN interface from libbox's TunOptions and returns the raw descriptor; each
     * iterator in options can be walked only once.
     */
    internal fun establishTun(options: TunOptions): Int {
        check(prepare(this) == null)
        val builder = Builder()
            .setSession("河对岸云服务")
            .setMtu(options.mtu)
            .setConfigureIntent(
                PendingIntent.getActivity(
                    this,
                    1,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        val inet4Address = options.inet4Address
        // With several IPv4 prefixes the last one is kept; with none, tunAddress keeps its earlier
        // value, which is null after shutdown.
        while (inet4Address.hasNext()) {
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
            tunAddress = prefix.address()
        }
        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        // DNS and routes are added only with autoRoute; otherwise the interface gets addresses and
        // no routes from here.
        if (options.autoRoute) {
            builder.addDnsServer(options.dnsServerAddress.value)
            val inet4RouteRange = options.inet4RouteRange
            while (inet4RouteRange.hasNext()) {
                val prefix = inet4RouteRange.next()
                builder.addRoute(prefix.address(), prefix.prefix())
            }
            val inet6RouteRange = options.inet6RouteRange
            while (inet6RouteRange.hasNext()) {
                val prefix = inet6RouteRange.next()
                builder.addRoute(prefix.address(), prefix.prefix())
            }
        }
        // Closes an earlier descriptor from a repeated call before its replacement is stored.
        tun?.close()
        // establish returns null when the app is not prepared, which becomes an
        // IllegalStateException here.
        val descriptor = builder.establish() ?: error("VPN permission unavailable")
        tun = descriptor
        // The ParcelFileDescriptor kept in tun owns this fd; shutdown closes it.
        return descriptor.fd
    }

    /**
     * Polls every 100 ms for a VPN-transport network whose link addresses include expected and
     * returns that address; with expected null nothing matches, so it polls until cancelled or
     * timed out.
     */
    private suspend fun tunnelAddress(manager: ConnectivityManager, expected: String?): InetAddress? {
        while (coroutineContext.isActive) {
            manager.allNetworks.forEach { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@forEach
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@forEach
                val properties = manager.getLinkProperties(network) ?: return@forEach
                properties.linkAddresses
                    ?.firstOrNull { it.address.hostAddress == expected }
                    ?.let { return it.address }
            }
            delay(100)
        }
        return null
    }

    private fun startProxyProbe(request: VpnRequest) {
        // Read before launch because a shutdown queued ahead of the probe clears tunAddress.
        val expected = tunAddress
        probeJob = scope.launch {
            // Eight characters of a random UUID tag every record of one probe run so they can be
            // paired.
            val pairId = UUID.randomUUID().toString().take(8)
            try {
                val manager = getSystemService(ConnectivityManager::class.java)
                // Caps the search at 4 seconds, about 40 polls.
                val address = withTimeoutOrNull(4_000) {
                    tunnelAddress(manager, expected)
                } ?: run {
                    recordProbe(request, pairId, mapOf("stage" to "vpn_network", "outcome" to "unavailable"))
                    return@launch
                }
                // Port 0 lets the system pick the local port; binding to the tunnel address makes
                // the probe sockets use it as their source.
                val endpoint = InetSocketAddress(address, 0)
                val dns = VpnDnsSockets(
                    configureUdp = { it.bind(endpoint) },
                    configureTcp = { it.bind(endpoint) },
                    configurationStage = DirectDns.SocketStage.PROBE_BIND,
                    createTcp = { object : Socket(Proxy.NO_PROXY) {
                        // Sends a probe aimed at a known destination on port 443 to its host on port 39443.
                        override fun connect(target: SocketAddress, timeout: Int) {
                            val remote = target as InetSocketAddress
                            // Looks up the destination whose address string equals the target's;
                            // no match or more than one makes singleOrNull return null, so the
                            // connection is refused.
                            val host = ProxyPathProbe.destinations.entries
                                .filter {
                                    it.value == remote.address?.hostAddress && remote.port == 443
                                }
                                .singleOrNull()?.key
                                ?: throw SocketException("Unexpected probe target")
                            super.connect(InetSocketAddress(host, ProxyPathProbe.PORT), timeout)
                        }
                    } },
                )
                ProxyPathProbe.run(dns.tcpFactory) { recordProbe(request, pairId, it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                recordProbe(
                    request,
                    pairId,
                    mapOf(
                        "stage" to "probe_setup",
                        "outcome" to "unavailable",
                        "cause" to error.javaClass.simpleName,
                    ),
                )
            }
        }
    }

    /**
     * Drops records once the request was cleared or replaced, and tags each kept record with the
     * pair id.
     */
    private fun recordProbe(
        request: VpnRequest,
        pairId: String,
        fields: Map<String, String>,
    ) {
        if (engine.pending === request) {
            diagnostics.record("vpn.proxy_probe", fields + ("pair" to pairId))
        }
    }

    /**
     * Can be called repeatedly: every field is nulled and each close failure is swallowed. The
     * probe is cancelled first, and the box is closed before its TUN descriptor.
     */
    private fun shutdown() {
        probeJob?.cancel()
        probeJob = null
        tunAddress = null
        val currentBox = box
        box = null
        runCatching { currentBox?.close() }
        runCatching { tun?.close() }
        tun = null
        platform?.closeMonitor()
        platform = null
    }

    // Stops the service only when startId is the newest start; an older start leaves the service and
    // its notification to the newer one. -1 stops it whatever came after.
    private fun finish(startId: Int = -1) {
        if (stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The system has withdrawn VPN consent; the message set here is what onDestroy later
     * publishes.
     */
    override fun onRevoke() {
        diagnostics.record("vpn.authorization_revoked")
        stoppedMessage = "VPN 授权已撤销"
        engine.pending = null
        scope.launch {
            shutdown()
            // No start id, so the service stops whatever starts came after.
            finish()
        }
        super.onRevoke()
    }

    /**
     * The idle state is published only when no failure is showing, so a FAILED message survives
     * the stop; the scope is cancelled last, inside its own final block.
     */
    override fun onDestroy() {
        diagnostics.record("vpn.service_stopped")
        engine.pending = null
        scope.launch {
            shutdown()
            if (engine.state.value.status != EngineStatus.FAILED) {
                engine.publish(EngineState(message = stoppedMessage))
            }
            scope.cancel()
        }
        super.onDestroy()
    }

    /**
     * Each call passes the same notification id to startForeground, which replaces the shown text.
     */
    private fun showNotification(text: String) {
        val openApp = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Distinct request codes keep the two pending intents apart; the disconnect one comes back
        // to onStartCommand with DISCONNECT.
        val disconnect = PendingIntent.getService(
            this,
            2,
            Intent(this, EvvolinVpnService::class.java).setAction(DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("河对岸云服务")
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(0, "断开", disconnect)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // From Android 14 a foreground service type must be given here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val CONNECT = "com.evvolin.android.CONNECT"
        const val DISCONNECT = "com.evvolin.android.DISCONNECT"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 100
    }
}
