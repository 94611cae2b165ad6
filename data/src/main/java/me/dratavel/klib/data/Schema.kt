/*
 * Holds a named schema's migrations in ascending version order, rejecting blank names and
 * duplicate versions; the schema version is the highest migration version, or 0 with none.
 */
package me.dratavel.klib.data

import java.util.Collections

class Schema(name: String?, migrations: List<Migration>) {

    private val name: String
    private val migrations: List<Migration>

    init {
        require(!name.isNullOrBlank()) { "name must not be blank" }
        this.name = name
        // Sorting first lets MigrationRunner take the first migration above the stored version as
        // the next one to apply.
        val ordered = migrations.sortedBy { it.version() }
        val versions = hashSetOf<Int>()
        for (migration in ordered) {
            if (!versions.add(migration.version())) {
                throw IllegalArgumentException("duplicate migration version " + migration.version())
            }
        }
        this.migrations = Collections.unmodifiableList(ordered)
    }

    fun name(): String = name

    fun version(): Int {
        return migrations.lastOrNull()?.version() ?: 0
    }

    fun migrations(): List<Migration> = migrations
}
