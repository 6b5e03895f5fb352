/*
 * Serializable login payload with credentials, an optional client device and a debug flag that is
 * left out of the encoded output unless it is set.
 */
package com.evvolin.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal class LoginRequest(
    val email: String,
    val passwd: String,
    val device: ClientDevice?,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val debug: Boolean = false
)
