/*
 * Persisted refresh state: rules, next fetch time in milliseconds, and source.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable data class RulesSnapshot(val rules: RoutingRules, val nextFetchMillis: Long, val source: String = "https://cdn.example/routing-rules.json")
