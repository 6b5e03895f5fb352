/*
 * Exception that carries only a message, with no cause.
 */
package com.evvolin.core

class ClientFailure(message: String) : Exception(message)
