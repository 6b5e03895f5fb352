package com.evvolin.android

/** Disconnects the engine, then logs out of the active account. */
suspend fun MainViewModel.logout() { graph().engine.disconnect(); graph().accounts.logout() }
