/*
 * Serializable session record holding an account, its nodes (empty by default), and an optional
 * announcement-read date and login origin.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val account: Account,
    val nodes: List<Node> = emptyList(),
    val announcementReadDate: String? = null,
    val loginOrigin: String? = null,
)
