/*
 * Decides whether the session account's announcement is still unread, and moves the stored read
 * date forward only. Both steps compare dates parsed as ISO local date-times.
 */
package com.evvolin.core

import java.time.LocalDateTime

object AnnouncementPolicy {
    /**
     * A space between date and time is turned into 'T' before parsing; null, blank or malformed
     * text gives null.
     */
    private fun parsed(value: String?): LocalDateTime? = runCatching {
        LocalDateTime.parse(value?.trim()?.replace(' ', 'T') ?: return null)
    }.getOrNull()

    fun unread(session: Session): Announcement? {
        val announcement = session.account.ann ?: return null
        val announced = parsed(announcement.date) ?: return null
        return announcement.takeUnless {
            // Unread unless a parseable read date is at or after the announcement date; a missing
            // or unparseable read date leaves it unread.
            parsed(session.announcementReadDate)?.let { announced <= it } == true
        }
    }

    fun readDateAfter(current: String?, viewed: String): String? {
        val seen = parsed(viewed) ?: return current
        // Returns viewed only when it is later than current or current does not parse; otherwise
        // current is kept.
        return viewed.takeIf { parsed(current)?.let { seen > it } ?: true } ?: current
    }
}
