/*
 * Lifecycle phases of the engine, with FAILED kept separate from STOPPED.
 */
package com.evvolin.core

enum class EngineStatus { STOPPED, STARTING, CONNECTED, STOPPING, FAILED }
