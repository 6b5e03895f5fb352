/*
 * Does the same cached-session lookup as CachedSessionLoader and returns its nullable result.
 */
package com.evvolin.android

import com.evvolin.core.Session

class LoginCachedSessionLoader(
    private val viewModel: MainViewModel,
) {
    /** 登录时加载本地缓存的会话。 */
    suspend fun load(): Session? {
        return viewModel.graph().accounts.cached()
    }
}
