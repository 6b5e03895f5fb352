/*
 * Asks the view model's graph to refresh its rules.
 */
package com.evvolin.android

class ChangeSourceRulesRefresher(
    private val viewModel: MainViewModel,
) {
    /** 切换来源后刷新规则。 */
    suspend fun refresh() {
        viewModel.graph().rules.refresh()
    }
}
