package com.evvolin.android

/** Marks an announcement as read for the given account. */
suspend fun MainViewModel.markAnnouncementSaved(username: String, timestamp: String) =
    graph().accounts.markAnnouncementRead(username, timestamp)
