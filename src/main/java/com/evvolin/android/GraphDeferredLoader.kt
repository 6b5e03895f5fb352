package com.evvolin.android

import android.app.Application

class GraphDeferredLoader(
    private val application: Application,
    private val viewModel: MainViewModel,
) {
    /** 取出应用的依赖图，并记为已就绪。 */
    suspend fun load(): AppGraph {
        // Throws ClassCastException if the application is not a EvvolinApplication.
        val graph = (application as EvvolinApplication).graph
        // Stored before returning, so readyGraph is set once the caller receives the graph.
        viewModel.readyGraph = graph
        return graph
    }
}
