/*
 * Pairs a positive migration version with a required action, and apply simply hands the
 * transaction context to that action.
 */
package me.dratavel.klib.data

import java.util.Objects

class MigrationState(
    val version: Int,
    action: Migration.MigrationAction?,
) {

    init {
        require(version > 0) { "version must be positive" }
    }

    private val action: Migration.MigrationAction = Objects.requireNonNull<Migration.MigrationAction>(action, "action")

    fun apply(context: TransactionContext?) {
        action.apply(context)
    }
}
