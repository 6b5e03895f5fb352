/*
 * Builds one AppGraph from this application on first access.
 */
package com.evvolin.android

import android.app.Application

class EvvolinApplication : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }
}
