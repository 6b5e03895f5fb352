/*
 * Pairs a DomainSnapshot with its DomainSnapshotOrigin, with no behaviour beyond data-class
 * equality and copy.
 */
package com.evvolin.core

data class ActiveDomainSnapshot(
    val snapshot: DomainSnapshot,
    val origin: DomainSnapshotOrigin,
)
