/*
 * Suspends while collecting the model's state, rendering each emitted value on the activity.
 */
package com.evvolin.android

class UiStateObserver(private val activity: MainActivity) {
    suspend fun observe() {
        activity.model.state.collect { state -> activity.render(state) }
    }
}
