/*
 * Calls refreshDomains with no source argument and returns the resulting snapshot.
 */
package com.evvolin.android

import com.evvolin.core.DomainSnapshot

class DomainConfigLoader(
    private val viewModel: MainViewModel,
) {
    /** 使用默认来源刷新域名快照。 */
    suspend fun load(): DomainSnapshot {
        return viewModel.graph().refreshDomains()
    }
}
