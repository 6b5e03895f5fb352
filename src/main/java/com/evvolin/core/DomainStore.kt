/*
 * Persists one domain snapshot, and the repository treats a null read as no cache.
 */
package com.evvolin.core

interface DomainStore {
    fun read(): DomainSnapshot?
    fun write(value: DomainSnapshot)
}
