package com.evvolin.android

class RulesRefresher(
    private val viewModel: MainViewModel,
) {
    /** 刷新规则。 */
    suspend fun refresh() {
        val graph = viewModel.graph()
        // Returns nothing, so callers see the refresh only through the graph's own state.
        graph.rules.refresh()
    }
}
