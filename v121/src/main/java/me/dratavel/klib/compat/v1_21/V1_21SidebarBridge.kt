/*
 * Sidebar bridge for this module, with all behaviour taken from ModernSidebarBridge.
 */
package me.dratavel.klib.compat.v1_21

import me.dratavel.klib.compat.internal.ModernSidebarBridge

internal class V1_21SidebarBridge : ModernSidebarBridge()
