package com.evvolin.android

import com.evvolin.core.EngineState

import kotlinx.coroutines.flow.FlowCollector

class EngineStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<EngineState> {
    /** 收集引擎状态并写入界面状态。 */
    override suspend fun emit(value: EngineState) {
        // Copies the current state so that only engine changes and other fields are kept.
        viewModel.mutable.value = viewModel.mutable.value.copy(engine = value)
    }
}
