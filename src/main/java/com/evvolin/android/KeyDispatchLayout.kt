/*
 * Offers each key event to the activity's remote-key handler first, using normal view dispatch
 * only when it returns false.
 */
package com.evvolin.android

import android.view.KeyEvent
import android.widget.FrameLayout

class KeyDispatchLayout(private val activity: MainActivity) : FrameLayout(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (activity.handleRemoteKey(event)) return true
        return super.dispatchKeyEvent(event)
    }
}
