/*
 * Publishes a successful login into the view model's UI state.
 */
package com.evvolin.android

import com.evvolin.core.Session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginSessionResultHandler(
    private val viewModel: MainViewModel,
) {
    /** 登录成功后在主线程把会话与提示写入界面状态。 */
    suspend fun handle(session: Session) {
        // The immediate main dispatcher runs inline if already on the main thread.
        withContext(Dispatchers.Main.immediate) {
            viewModel.mutable.value = viewModel.mutable.value.copy(
                session = session,
                notice = if (session.account.level > 0) "正在更新节点…" else "登录成功",
            )
        }
    }
}
