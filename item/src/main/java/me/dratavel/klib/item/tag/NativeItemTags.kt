/*
 * Reads and writes item NBT by finding the server's internal item, compound and NBT I/O classes
 * through reflection at runtime. The public functions convert between the library's NbtCompound
 * and native compounds through a binary round trip: NbtBinary encodes, the native reader parses,
 * the native writer serializes, and NbtBinary decodes. One Access is built per server class and
 * cached together with any construction error, so a failed layout is not re-probed until the
 * server class changes. Access picks legacy root storage when the native item has exactly one
 * compound field, and the custom_data component otherwise.
 */
package me.dratavel.klib.item.tag

import me.dratavel.klib.item.InventoryItems
import org.bukkit.Bukkit
import org.bukkit.inventory.ItemStack
import java.io.ByteArrayInputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Optional

/**
 * Native NBT bridge that reads and writes item tags through the server's internal item classes,
 * using either the legacy root compound or the custom_data component.
 */
object NativeItemTags {
    /**
     * Access built for the class held in serverClass; null there means construction failed or has
     * not run.
     */
    @Volatile
    private var cached: Access? = null

    /**
     * Set even when construction fails, so a failed layout is not retried on every call; it is
     * written after cached so a lock-free reader that sees a matching class also sees its cached
     * value.
     */
    @Volatile
    private var serverClass: Class<*>? = null

    /**
     * Last construction error; access() attaches it as the cause of the unavailability exception.
     */
    @Volatile
    private var failure: Throwable? = null

    /**
     * Triggers Access construction on the first call and returns false instead of throwing when
     * the layout is unsupported.
     */
    @JvmStatic
    fun supports(): Boolean = accessOrNull() != null

    @JvmStatic
    fun storage(): ItemTagStorage = access().storage

    @JvmStatic
    fun read(item: ItemStack): NbtCompound {
        // Air items return an empty compound without touching native classes.
        if (InventoryItems.isAir(item)) return NbtCompound()
        return operation { access().read(item) }
    }

    @JvmStatic
    fun write(item: ItemStack, tags: NbtCompound) {
        require(!InventoryItems.isAir(item)) { "Cannot write NBT to an air item" }
        operation { access().write(item, tags) }
    }

    @JvmStatic
    fun readItem(item: ItemStack): NbtCompound {
        require(!InventoryItems.isAir(item)) { "Cannot serialize an air item" }
        return operation { access().readItem(item) }
    }

    @JvmStatic
    fun createItem(tags: NbtCompound): ItemStack {
        val id = tags["id"]
        // The id check runs before Access is resolved, so malformed input fails even on an
        // unsupported server.
        require(id?.type == NbtType.STRING && (id.value() as String).isNotEmpty()) {
            "Complete item data requires a non-empty string id"
        }
        return operation { access().createItem(tags) }
    }

    /**
     * Legacy data stores the count as byte "Count", while component data uses int "count". For
     * example, legacy tags with Count stored as a byte 3 return 3; the same value stored as an int
     * fails the type check, and zero or negative values are rejected.
     */
    internal fun completeItemCount(tags: NbtCompound, storage: ItemTagStorage): Int {
        val legacy = storage == ItemTagStorage.LEGACY_ROOT
        val key = if (legacy) "Count" else "count"
        val expected = if (legacy) NbtType.BYTE else NbtType.INT
        val count = tags[key]
        require(count?.type == expected) { "Complete item data requires $key as $expected" }
        val value = (count.value() as Number).toInt()
        require(value > 0) { "Complete item count must be positive" }
        return value
    }

    /**
     * Returns null when there is no components compound, or when the single matching entry is not
     * a compound. Rejects two spellings at once, and rejects a present entry alongside any "!"
     * removal marker. For example, "custom_data" together with "!minecraft:custom_data" throws,
     * but markers alone are allowed.
     */
    internal fun completeItemCustomData(tags: NbtCompound): NbtCompound? {
        val components = tags["components"] as? NbtCompound ?: return null
        val names = listOf("minecraft:custom_data", "custom_data", ":custom_data")
        val present = names.filter(components::contains)
        require(present.size <= 1 && (present.isEmpty() || names.none { components.contains("!$it") })) {
            "Complete item data has duplicate or conflicting custom_data components"
        }
        return present.singleOrNull()?.let(components::get) as? NbtCompound
    }

    private fun access(): Access =
        accessOrNull() ?: throw IllegalStateException("Native item NBT is unavailable for this server layout", failure)

    /**
     * Returns null without caching while no server exists. The fast path compares the volatile
     * class without locking, and the lock re-checks so only one thread builds Access.
     */
    private fun accessOrNull(): Access? {
        val server = Bukkit.getServer() ?: return null
        if (serverClass == server.javaClass) return cached
        synchronized(this) {
            if (serverClass != server.javaClass) {
                // Only these four error kinds are recorded. Any other throwable propagates and
                // leaves serverClass unchanged, so the next call tries again.
                cached = try {
                    Access(server.javaClass).also { failure = null }
                } catch (error: ReflectiveOperationException) {
                    failure = error
                    null
                } catch (error: LinkageError) {
                    failure = error
                    null
                } catch (error: UnsupportedOperationException) {
                    failure = error
                    null
                } catch (error: IOException) {
                    failure = error
                    null
                }
                serverClass = server.javaClass
            }
            return cached
        }
    }

    /**
     * Reflective call failures are unwrapped to their real cause. IllegalArgumentException and
     * IllegalStateException raised by require and check pass through unwrapped.
     */
    private inline fun <T> operation(block: () -> T): T {
        return try {
            block()
        } catch (error: InvocationTargetException) {
            throw IllegalStateException("Native item NBT operation failed", error.cause)
        } catch (error: ReflectiveOperationException) {
            throw IllegalStateException("Native item NBT operation failed", error)
        } catch (error: IOException) {
            throw IllegalStateException("Native item NBT encoding failed", error)
        }
    }

    /**
     * Every handle is resolved in the constructor, so any missing class, method or ambiguous match
     * aborts construction and leaves the cached Access null.
     */
    private class Access(server: Class<*>) {
        private val loader = server.classLoader
        private val serverPackage = server.`package`?.name
            ?: throw UnsupportedOperationException("Native item NBT requires a named Craft server package")
        private val craft = Class.forName(
            "$serverPackage.inventory.CraftItemStack",
            false,
            loader,
        )
        /**
         * The return type of asNMSCopy defines the native item class used by every later lookup.
         */
        private val toNative = craft.getMethod("asNMSCopy", ItemStack::class.java)
        private val itemType = toNative.returnType
        private val toBukkit = try {
            craft.getMethod("asBukkitCopy", itemType)
        } catch (e: NoSuchMethodException) {
            craft.getMethod("asCraftMirror", itemType)
        }
        /**
         * Names are tried in order; the last candidate is derived from the native item's own
         * package.
         */
        private val compound = loadClass(
            "net.minecraft.nbt.CompoundTag",
            "net.minecraft.nbt.NBTTagCompound",
            "${itemType.`package`.name}.NBTTagCompound",
        )
        private val io = loadClass(
            "net.minecraft.nbt.NbtIo",
            "net.minecraft.nbt.NBTCompressedStreamTools",
            "${itemType.`package`.name}.NBTCompressedStreamTools",
        )
        private val writeNbt = outputMethod()
        /**
         * The reader must be static, return a compound and take a DataInput plus one more
         * argument, whose type becomes the limiter type.
         */
        private val readNbt = unique(io.methods.filter {
            Modifier.isStatic(it.modifiers) && it.returnType == compound && (
                it.parameterTypes.size == 2 && it.parameterTypes[0] == DataInput::class.java
            )
        }, "NBT input")
        private val limiterType = readNbt.parameterTypes[1]
        private val limiter = limiterFactory()

        /**
         * Non-static compound-typed fields declared directly on the native item class.
         */
        private val rootFields = itemType.declaredFields.filter {
            !Modifier.isStatic(it.modifiers) && it.type == compound
        }
        /**
         * Zero or several such fields select custom data, but init then requires zero, so several
         * fields make construction fail.
         */
        val storage = if (rootFields.size == 1) {
            ItemTagStorage.LEGACY_ROOT
        } else {
            ItemTagStorage.CUSTOM_DATA
        }
        private val root = if (storage == ItemTagStorage.LEGACY_ROOT) {
            accessible(rootFields.single())
        } else {
            null
        }
        private val component: Any?
        private val getComponent: Method?
        private val setComponent: Method?
        private val customTag: Field?

        init {
            if (storage != ItemTagStorage.LEGACY_ROOT) {
                requireLayout(rootFields.isEmpty(), "Unambiguous legacy root")
                val componentType = loadClass("net.minecraft.core.component.DataComponentType")
                val customType = loadClass("net.minecraft.world.item.component.CustomData")
                val componentClass = loadClass("net.minecraft.core.component.DataComponents")
                val customFields = componentClass.fields.filter {
                    Modifier.isStatic(it.modifiers) && it.type == componentType
                }
                // A field named CUSTOM_DATA wins; otherwise exactly one component field must be
                // parameterized by CustomData.
                val field = customFields.firstOrNull { it.name == "CUSTOM_DATA" }
                    ?: unique(customFields.filter {
                        (it.genericType as? ParameterizedType)
                            ?.actualTypeArguments
                            ?.singleOrNull() == customType
                    }, "CUSTOM_DATA component")
                component = field.get(null)
                val holder = loadClass("net.minecraft.core.component.DataComponentHolder")
                // Getter taking only the component type and returning Object; it can return null
                // when the item lacks the component.
                getComponent = unique(holder.methods.filter {
                    it.parameterTypes.contentEquals(arrayOf(componentType)) && it.returnType == Any::class.java
                }, "Component getter")
                // Static setter of shape (componentType, nativeItem, compound) returning void,
                // used by write and createItem.
                setComponent = unique(customType.methods.filter {
                    Modifier.isStatic(it.modifiers) && it.parameterTypes.contentEquals(
                        arrayOf(componentType, itemType, compound)
                    ) && it.returnType == Void.TYPE
                }, "CustomData setter")
                // The CustomData wrapper's single compound field is read directly instead of
                // through a method.
                customTag = accessible(unique(customType
                    .declaredFields
                    .filter { !Modifier.isStatic(it.modifiers) && it.type == compound }, "CustomData compound"))
            } else {
                // write assigns this field directly, so a final field is rejected.
                requireLayout(!Modifier.isFinal(root!!.modifiers), "Mutable legacy root")
                component = null
                getComponent = null
                setComponent = null
                customTag = null
            }
            // Probe that a tag survives a trip through the native NBT classes unchanged.
            val sample = NbtCompound().put("klib_probe", NbtTag.intValue(7))
            // A failed probe throws UnsupportedOperationException, which accessOrNull records, so
            // supports() returns false.
            requireLayout(decode(encode(sample)) == sample, "NBT binary round trip")
        }

        /**
         * Codec lookups happen on the first readItem or createItem only. Their errors surface
         * there and do not change supports().
         */
        private val fullItem by lazy { FullItemCodec() }

        /**
         * Works on a native copy of the item. A missing root or missing component yields an empty
         * compound.
         */
        fun read(item: ItemStack): NbtCompound {
            val nativeItem = toNative.invoke(null, item)
            val value = if (root != null) {
                root.get(nativeItem)
            } else {
                getComponent!!.invoke(nativeItem, component)?.let(customTag!!::get)
            }
            return value?.let(::decode) ?: NbtCompound()
        }

        /**
         * The mutated native copy is converted back, and only its meta is copied onto the caller's
         * item, which is changed in place. A false return from setItemMeta throws.
         */
        fun write(item: ItemStack, tags: NbtCompound) {
            val tag = encode(tags)
            val nativeItem = toNative.invoke(null, item)
            if (root != null) {
                root.set(nativeItem, tag)
            } else {
                setComponent!!.invoke(null, component, nativeItem, tag)
            }
            val replacement = toBukkit.invoke(null, nativeItem) as ItemStack
            check(item.setItemMeta(replacement.itemMeta)) {
                "Bukkit rejected native item tag metadata"
            }
        }

        fun readItem(item: ItemStack): NbtCompound {
            val nativeItem = toNative.invoke(null, item)
            // The whole item is serialized. With component storage, the entry under
            // "minecraft:custom_data" is then overwritten with the tag read straight from the
            // component, and a components compound is created if the snapshot has none.
            val snapshot = decode(fullItem.save(nativeItem))
            if (storage == ItemTagStorage.CUSTOM_DATA) {
                val tag = getComponent!!.invoke(nativeItem, component)?.let(customTag!!::get)
                if (tag != null) {
                    val components = snapshot.getCompound("components") ?: NbtCompound()
                    components.putCompound("minecraft:custom_data", decode(tag))
                    snapshot.putCompound("components", components)
                }
            }
            return snapshot
        }

        fun createItem(tags: NbtCompound): ItemStack {
            // Count and custom_data conflicts are validated before any native decoding.
            val expectedAmount = completeItemCount(tags, storage)
            val customData = if (storage == ItemTagStorage.CUSTOM_DATA) {
                completeItemCustomData(tags)
            } else {
                null
            }
            // After the full load, a non-empty custom_data compound is applied again through the
            // component setter.
            val nativeItem = fullItem.load(encode(tags))
            if (storage == ItemTagStorage.CUSTOM_DATA &&
                customData != null && !customData.isEmpty) {
                setComponent!!.invoke(null, component, nativeItem, encode(customData))
            }
            val item = toBukkit.invoke(null, nativeItem) as ItemStack
            // An unknown id can decode to air or to a zero amount, and both are rejected.
            require(!InventoryItems.isAir(item) && item.amount > 0) {
                "Complete item data produced an empty or unknown item"
            }
            // If the codec turned a requested 100 into 64, this throws instead of silently
            // returning a different stack size.
            require(item.amount == expectedAmount) {
                "Server item codec normalized count $expectedAmount to ${item.amount}"
            }
            return item
        }

        private inner class FullItemCodec {
            val save: (Any) -> Any
            val load: (Any) -> Any

            init {
                if (storage == ItemTagStorage.LEGACY_ROOT) {
                    // Legacy save calls the unique instance method of shape compound(compound)
                    // with a fresh empty compound. Load uses the declared constructor that takes a
                    // compound, made accessible first.
                    val write = unique(itemType.methods.filter {
                        !Modifier.isStatic(it.modifiers)
                            && it.returnType == compound
                            && it.parameterTypes.contentEquals(arrayOf(compound))
                    }, "Complete legacy item save")
                    val read = itemType.getDeclaredConstructor(compound)
                    read.isAccessible = true
                    save = { handle ->
                        write.invoke(handle, compound.getDeclaredConstructor().newInstance())
                    }
                    load = { tag -> read.newInstance(tag) }
                } else {
                    // Component storage uses the item's static CODEC with registry-aware NBT ops:
                    // encodeStart to save, parse to load.
                    val codecType = loadClass("com.mojang.serialization.Codec")
                    val codecField = itemType.getField("CODEC")
                    requireLayout(Modifier.isStatic(codecField.modifiers) &&
                        codecType.isAssignableFrom(codecField.type), "Complete item codec")
                    val codec = codecField.get(null)
                    val dynamicOps = loadClass("com.mojang.serialization.DynamicOps")
                    val ops = loadClass("net.minecraft.nbt.NbtOps", "net.minecraft.nbt.DynamicOpsNBT")
                    val nbtOps = unique(ops.fields.filter {
                        Modifier.isStatic(it.modifiers) && it.type == ops
                    }, "NBT operations singleton").get(null)
                    val craftRegistry = loadClass("$serverPackage.CraftRegistry")
                    val registryGetter = craftRegistry.getMethod("getMinecraftRegistry")
                    val registryProvider = loadClass("net.minecraft.core.HolderLookup\$Provider")
                    val contextFactory = registryProvider.getMethod(
                        "createSerializationContext",
                        dynamicOps,
                    )
                    val encoder = loadClass("com.mojang.serialization.Encoder")
                        .getMethod("encodeStart", dynamicOps, Any::class.java)
                    val decoder = loadClass("com.mojang.serialization.Decoder")
                        .getMethod("parse", dynamicOps, Any::class.java)
                    val result = loadClass("com.mojang.serialization.DataResult")
                    val resultGetter = result.getMethod("result")
                    val errorGetter = result.getMethod("error")

                    // The serialization context is rebuilt on each call from the current registry.
                    fun context(): Any {
                        return contextFactory.invoke(registryGetter.invoke(null), nbtOps)
                    }

                    // An empty result Optional becomes an IllegalArgumentException carrying the
                    // DataResult error text.
                    fun accepted(value: Any?): Any {
                        @Suppress("UNCHECKED_CAST")
                        val result = resultGetter.invoke(value) as Optional<Any>
                        return result.orElseThrow {
                            IllegalArgumentException("Invalid complete item data: ${errorGetter.invoke(value)}")
                        }
                    }

                    save = { handle -> accepted(encoder.invoke(codec, context(), handle)) }
                    load = { tag -> accepted(decoder.invoke(codec, context(), tag)) }
                }
            }
        }

        /**
         * Bytes from NbtBinary are parsed by the native reader, with a fresh limiter obtained for
         * each call.
         */
        private fun encode(tags: NbtCompound): Any {
            return DataInputStream(
                ByteArrayInputStream(NbtBinary.encode(tags)),
            ).use { input -> readNbt.invoke(null, input, limiter()) }
        }

        /**
         * The native writer fills a LimitedOutput, whose bytes NbtBinary then decodes.
         */
        private fun decode(tag: Any): NbtCompound {
            val output = NbtBinary.LimitedOutput()
            DataOutputStream(output).use { stream -> writeNbt.invoke(null, tag, stream) }
            return NbtBinary.decode(output.toByteArray())
        }

        /**
         * Among static writers of shape (compound, DataOutput), "write" is preferred, then
         * "writeNBT", and otherwise exactly one candidate must remain.
         */
        private fun outputMethod(): Method {
            val candidates = io.methods.filter {
                Modifier.isStatic(it.modifiers) && it.returnType == Void.TYPE
                    && it.parameterTypes.contentEquals(arrayOf(compound, DataOutput::class.java))
            }
            return candidates.firstOrNull { it.name == "write" }
                ?: candidates.firstOrNull { it.name == "writeNBT" }
                ?: unique(candidates, "NBT output")
        }

        /**
         * Resolution order: a method named unlimitedHeap, then a single no-argument static
         * factory, then a single static constant of the limiter type, otherwise construction
         * fails.
         */
        private fun limiterFactory(): () -> Any? {
            val factories = limiterType.methods.filter {
                Modifier.isStatic(it.modifiers) && it.returnType == limiterType &&
                    it.parameterTypes.isEmpty()
            }
            factories.firstOrNull { it.name == "unlimitedHeap" }?.let { method ->
                return { method.invoke(null) }
            }
            if (factories.size == 1) return { factories.single().invoke(null) }
            val constants = limiterType.fields.filter {
                Modifier.isStatic(it.modifiers) && it.type == limiterType
            }
            if (constants.size == 1) return { constants.single().get(null) }
            throw UnsupportedOperationException("Cannot resolve the NBT read limiter")
        }

        /**
         * Throws one ClassNotFoundException listing every tried name joined by " or ".
         */
        private fun loadClass(vararg names: String): Class<*> {
            return names.firstNotNullOfOrNull { name ->
                try {
                    Class.forName(name, false, loader)
                } catch (e: ClassNotFoundException) {
                    null
                }
            } ?: throw ClassNotFoundException(names.joinToString(" or "))
        }

        private fun accessible(field: Field): Field = field.apply { isAccessible = true }

        /**
         * Zero or several matches throw UnsupportedOperationException with the candidate count,
         * such as "found 2 candidates".
         */
        private fun <T> unique(values: List<T>, operation: String): T {
            requireLayout(values.size == 1, "$operation (found ${values.size} candidates)")
            return values.single()
        }

        /**
         * UnsupportedOperationException is one of the error kinds accessOrNull records as a
         * construction failure.
         */
        private fun requireLayout(condition: Boolean, operation: String) {
            if (!condition) throw UnsupportedOperationException(
                "Unsupported native item layout: $operation",
            )
        }
    }
}
