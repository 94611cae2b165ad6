/*
 * Names a typed value stored on items and sends each get, set and remove through one bridge that
 * all keys share. The four factories fix the value type. Each pairs a PersistentDataType with the
 * NbtTag conversions used when the server has no persistent data container.
 */
package me.dratavel.klib.item

import me.dratavel.klib.item.tag.NbtTag
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

/**
 * A typed tag on items, named `namespace:key`. It reads and writes through the persistent data
 * container where the server has one, and through the item's native NBT otherwise.
 */
class TagKey<T> private constructor(
    val namespace: String,
    val key: String,
    internal val dataType: PersistentDataType<T, T>,
    internal val toNbt: (T) -> NbtTag,
    internal val fromNbt: (NbtTag) -> T,
) {
    /**
     * Null when the item holds no value under this key.
     */
    fun get(item: ItemStack): T? = bridge.get(item, this)

    fun set(item: ItemStack, value: T) = bridge.set(item, this, value)

    fun remove(item: ItemStack) = bridge.remove(item, this)

    override fun toString(): String = "$namespace:$key"

    companion object {
        /**
         * Chosen once, on the first use of any key: the persistent data bridge if the server
         * supports it, otherwise the native NBT bridge.
         */
        private val bridge: ItemTagBridge by lazy {
            if (PdcItemTagBridge.isServerSupported()) PdcItemTagBridge() else LegacyNbtItemTagBridge()
        }

        @JvmStatic
        fun string(namespace: String, key: String): TagKey<String> =
            TagKey(namespace, key, PersistentDataType.STRING, NbtTag::string, NbtTag::asString)

        @JvmStatic
        fun integer(namespace: String, key: String): TagKey<Int> =
            TagKey(namespace, key, PersistentDataType.INTEGER, NbtTag::intValue, NbtTag::asInt)

        @JvmStatic
        fun long(namespace: String, key: String): TagKey<Long> =
            TagKey(namespace, key, PersistentDataType.LONG, NbtTag::longValue, NbtTag::asLong)

        @JvmStatic
        fun double(namespace: String, key: String): TagKey<Double> =
            TagKey(namespace, key, PersistentDataType.DOUBLE, NbtTag::doubleValue, NbtTag::asDouble)
    }
}
