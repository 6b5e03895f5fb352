/*
 * Forwards each announcement URL to the activity's open method.
 */
package com.evvolin.android

class AnnouncementLinkOpener(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(url: String) {
        activity.open(url)
    }
}
