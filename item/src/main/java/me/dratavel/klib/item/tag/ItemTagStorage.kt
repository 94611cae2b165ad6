/*
 * Names two storage choices for item tags: LEGACY_ROOT and CUSTOM_DATA.
 */
package me.dratavel.klib.item.tag

enum class ItemTagStorage {
    LEGACY_ROOT,
    CUSTOM_DATA,
}
