package me.dratavel.klib.item

import org.bukkit.inventory.ItemStack

/**
 * Immutable preview result for item resolver registries.
 * 物品解析注册表使用的不可变预览结果。
 */
class ItemPreview private constructor(
    private val status: Status,
    private val item: ItemStack?,
    private val detail: String,
    private val failure: Throwable?
) {
    /**
     * Stable status for this preview.
     * 当前预览的稳定状态。
     */
    fun status(): Status = status

    /**
     * Returns a defensive copy of the preview item.
     * 返回预览物品的防御性拷贝。
     */
    fun item(): java.util.Optional<ItemStack> = java.util.Optional.ofNullable(item?.clone())

    /**
     * Human-readable non-success detail; empty for ready previews.
     * 人类可读的非成功详情；就绪预览为空。
     */
    fun detail(): String = detail

    /**
     * Original failure for failed previews; absent for non-exceptional outcomes.
     * 失败预览保留的原始异常；非异常结果为 absent。
     */
    fun failure(): java.util.Optional<Throwable> = java.util.Optional.ofNullable(failure)

    /**
     * Stable item preview outcome identifiers.
     * 物品预览结果的稳定标识。
     */
    enum class Status {
        /** A usable preview item is available. / 预览物品可用。 */
        READY,

        /** No resolver supports the requested id namespace. / 当前没有 resolver 支持该 id 命名空间。 */
        UNSUPPORTED,

        /** A resolver owns the namespace but cannot produce a preview yet. / resolver 拥有该命名空间，但当前无法生成预览。 */
        NOT_READY,

        /** The supported namespace was queried with an unknown entry id. / 命名空间受支持，但查询的 entry id 未知。 */
        UNKNOWN_ID,

        /** Resolver invocation failed with an exception. / resolver 调用抛出了异常。 */
        FAILED
    }

    /**
     * The constructor is private, so these factories are the only way to create a preview: only
     * READY carries an item, and only FAILED carries a failure.
     */
    companion object {
        /**
         * Creates a successful preview and defensively clones the item.
         * 创建成功预览并防御性拷贝物品。
         */
        @JvmStatic
        fun ready(item: ItemStack?): ItemPreview {
            // An empty or air stack cannot be a usable preview, so it is rejected here instead of
            // being reported through a status.
            require(!InventoryItems.isAir(item)) { "Preview item must not be empty" }
            // The item is cloned on the way in, and item() clones it again on read, so neither the
            // caller's stack nor later readers can change the stored preview.
            return ItemPreview(Status.READY, item!!.clone(), "", null)
        }

        /**
         * Creates an unavailable preview with no item.
         * 创建没有物品的不可用预览。
         */
        @JvmStatic
        fun unavailable(status: Status, detail: String): ItemPreview {
            // READY needs an item and FAILED needs a throwable, and this factory sets neither.
            require(status != Status.READY && status != Status.FAILED) { "Use ready or failed for this status" }
            return ItemPreview(status, null, detail, null)
        }

        /**
         * Creates a failed preview for a thrown resolver exception.
         * 为 resolver 抛出的异常创建失败预览。
         */
        @JvmStatic
        fun failed(failure: Throwable): ItemPreview =
            ItemPreview(Status.FAILED, null, failure.toString(), failure)
    }
}
