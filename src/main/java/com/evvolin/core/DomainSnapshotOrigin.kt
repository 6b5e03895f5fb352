/*
 * Records whether the active snapshot is the built-in default, the store cache or a download.
 */
package com.evvolin.core

enum class DomainSnapshotOrigin { BUILTIN, CACHE, DOWNLOAD }
