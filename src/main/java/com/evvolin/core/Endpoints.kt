/*
 * Fixed HTTPS addresses, where DOMAINS is the configuration source of the built-in snapshot.
 */
package com.evvolin.core

object Endpoints {
    const val DOMAINS = "https://storage.example/s.json"
    const val RULES = "https://storage.example/routing-rules.json"
    const val UPDATES = "https://storage.example/android-client-info.json"
}
