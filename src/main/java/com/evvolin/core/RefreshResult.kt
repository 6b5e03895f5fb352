package com.evvolin.core

/** Refreshed session, whether the subscription was updated, a notice and an optional device issue. */
data class RefreshResult(
    val session: Session,
    val subscriptionUpdated: Boolean,
    val notice: String,
    val deviceIssue: DeviceIssue? = null,
)
