// The device's part of VpnService.Builder, which Robolectric lacks: the String overloads of
// addAddress and addRoute, addDnsServer and establish(). establish() hands out one end of a real
// pipe as the TUN descriptor, as the device hands out its tun device.
package com.evvolin.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = addresses.toList()
        return ParcelFileDescriptor.createPipe().let { (tun, peer) -> tun.also { peer.close() } }
    }

    companion object {
        /** The addresses of the last tunnel that was established. */
        var established: List<String> = emptyList()
    }
}
