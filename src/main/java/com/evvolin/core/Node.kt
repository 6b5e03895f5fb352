/*
 * Serializable value describing one proxy server by its name, protocol and URI.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
data class Node(
    val name: String,
    val protocol: String,
    val uri: String
)
