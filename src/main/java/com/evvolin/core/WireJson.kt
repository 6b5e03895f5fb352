package com.evvolin.core

import kotlinx.serialization.json.Json

/**
 * The one Json for wire and stored data. Server replies may carry fields the classes don't
 * declare, so unknown keys are skipped.
 */
val wireJson = Json { ignoreUnknownKeys = true }
