/*
 * Wraps a configuration source error and names the failing stage in its message.
 */
package com.evvolin.core

class ConfigSourceFailure(
    val stage: ConfigSourceStage,
    cause: Exception,
) : Exception("Configuration source: $stage", cause)
