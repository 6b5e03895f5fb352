/*
 * Serializable announcement record: a numeric id, a date string and optional plain and markdown
 * bodies.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: Long,
    val date: String,
    val content: String = "",
    val markdown: String = "",
)
