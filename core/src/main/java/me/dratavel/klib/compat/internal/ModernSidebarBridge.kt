package me.dratavel.klib.compat.internal

/** The sidebar bridge type; each provider extends it to give its sidebar a type of its own. */
open class ModernSidebarBridge
