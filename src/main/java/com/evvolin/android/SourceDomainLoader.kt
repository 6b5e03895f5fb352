/*
 * Passes the constructor-supplied source string to refreshDomains and returns the snapshot for it.
 */
package com.evvolin.android

import com.evvolin.core.DomainSnapshot

class SourceDomainLoader(
    private val viewModel: MainViewModel,
    private val source: String,
) {
    /** 按指定来源刷新域名快照。 */
    suspend fun load(): DomainSnapshot {
        return viewModel.graph().refreshDomains(source)
    }
}
