/*
 * Expects Schema to sort migrations by version and report the highest as its version, or 0 with
 * none, and expects duplicate versions, a blank name, a zero version or a null action to be
 * refused.
 */
package me.dratavel.klib.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SchemaTest {
    @Test
    fun `schema orders migrations and refuses duplicates, blank names and non-positive versions`() {
        val schema = Schema("s", listOf(Migration(3) {}, Migration(1) {}))
        assertEquals(listOf(1, 3), schema.migrations().map { it.version() })
        assertEquals(3, schema.version())
        assertEquals(0, Schema("empty", emptyList()).version())
        assertThrows<IllegalArgumentException> { Schema("s", listOf(Migration(2) {}, Migration(2) {})) }
        assertThrows<IllegalArgumentException> { Schema(" ", emptyList()) }
        assertThrows<IllegalArgumentException> { Migration(0) {} }
        assertThrows<NullPointerException> { Migration(1, null) }
    }
}
