/*
 * Two routing modes, AUTO and GLOBAL; no behavior is attached to either here.
 */
package com.evvolin.core

enum class RoutingMode { AUTO, GLOBAL }
