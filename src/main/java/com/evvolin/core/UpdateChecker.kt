/*
 * Fetches update JSON through the transport and parses it into an offer, trying a
 * domain-advertised source before the fixed default URL.
 */
package com.evvolin.core

import java.util.concurrent.CancellationException

class UpdateChecker(
    private val transport: Transport,
    private val defaultUrl: String = "https://downloads.example/android-client-info.json",
) {
    suspend fun check(config: DomainConfig, localVersion: String, os: String, abi: String, chinese: Boolean): UpdateOffer? {
        val advertised = config.androidUpdatesUrl?.let(::validUpdateSource)
        // The advertised URL is used only if validUpdateSource accepted it and it differs from the
        // default, so the default is never fetched twice.
        if (advertised != null && advertised != defaultUrl) {
            try {
                return UpdateParser.parse(transport.json(advertised), localVersion, os, abi, chinese)
            } catch (e: Exception) {
                // Any failure of the advertised source falls back to the default one, but cancellation propagates.
                if (e is CancellationException) throw e
            }
        }
        // Failures here are not caught and reach the caller.
        return UpdateParser.parse(transport.json(defaultUrl), localVersion, os, abi, chinese)
    }
}
