/*
 * Pairs a domain configuration with the URL it was loaded from, serializable for storage.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
data class DomainSnapshot(val config: DomainConfig, val source: String)
