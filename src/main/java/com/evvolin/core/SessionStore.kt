/*
 * Contract for reading, writing and clearing one stored Session, where read may return null.
 */
package com.evvolin.core

interface SessionStore {
    fun read(): Session?
    fun write(value: Session)
    fun clear()
}
