package me.dratavel.klib

import java.util.logging.Logger

/** Thin wrapper over a JDK logger, offered by a [me.dratavel.klib.scope.Scope] as a capability. */
class KLogger(private val logger: Logger) {
    fun info(message: String) = logger.info(message)

    fun warn(message: String) = logger.warning(message)
}
