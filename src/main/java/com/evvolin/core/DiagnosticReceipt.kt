/*
 * Carries the status, code and report id decoded from a serialized diagnostic reply.
 */
package com.evvolin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DiagnosticReceipt(
    val status: Int,
    val code: String,
    @SerialName("report_id") val reportId: String,
)
