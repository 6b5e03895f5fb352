package com.evvolin.core

import kotlinx.serialization.Serializable

/**
 * The error body of a failed request. A body that isn't JSON gives the defaults.
 */
@Serializable
internal class ErrorReply(val code: String = "http_error", val reason: String? = null)
