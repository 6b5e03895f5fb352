/*
 * Triggers a rules refresh, doing the same as ChangeSourceRulesRefresher.
 */
package com.evvolin.android

class RulesRefresher(
    private val viewModel: MainViewModel,
) {
    /** 刷新规则。 */
    suspend fun refresh() {
        viewModel.graph().rules.refresh()
    }
}
