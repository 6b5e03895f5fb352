/*
 * Serializable email and password whose toString prints neither value.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable class SavedCredentials(val email: String, val password: String) {
    override fun toString() = "SavedCredentials([redacted])"
}
