/*
 * Returns the session from the graph's accounts cache, possibly null.
 */
package com.evvolin.android

import com.evvolin.core.Session

class CachedSessionLoader(
    private val viewModel: MainViewModel,
) {
    /** 加载本地缓存的会话。 */
    suspend fun load(): Session? {
        return viewModel.graph().accounts.cached()
    }
}
