package com.evvolin.core

import java.nio.ByteBuffer

/** Strict UTF-8: malformed or unmappable bytes throw CharacterCodingException. */
fun ByteArray.utf8(): String = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(this)).toString()
