/*
 * Reuses ModernSidebarBridge's behavior wholesale, adding and overriding nothing.
 */
package me.dratavel.klib.compat.v1_12

import me.dratavel.klib.compat.internal.ModernSidebarBridge

internal class V1_12SidebarBridge : ModernSidebarBridge()
