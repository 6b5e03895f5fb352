package com.evvolin.core

/** A device-policy refusal: the server's code and the message shown for it. */
data class DeviceIssue(val code: String, val message: String)
