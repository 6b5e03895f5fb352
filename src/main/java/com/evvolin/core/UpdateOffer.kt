/*
 * Carries one offered update: version, notes in the chosen language, download URL.
 */
package com.evvolin.core

data class UpdateOffer(val version: String, val notes: String, val url: String)
