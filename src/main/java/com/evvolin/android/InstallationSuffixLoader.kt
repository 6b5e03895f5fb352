/*
 * Returns the installation suffix string provided by the view model's graph.
 */
package com.evvolin.android

class InstallationSuffixLoader(
    private val viewModel: MainViewModel,
) {
    /** 加载安装后缀。 */
    suspend fun load(): String {
        return viewModel.graph().installationSuffix()
    }
}
