package com.evvolin.core

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Entries that fail to parse are dropped, and duplicates are removed after normalizing, keeping
 * first-seen order.
 */
public fun normalizeDnsBackup(values: List<String>): List<String> =
    values.asSequence()
        .mapNotNull { value -> runCatching { httpsUrl(value.trim()).toHttpUrl().toString() }.getOrNull() }
        .distinct()
        .toList()
