/*
 * Checks that parsing fills a missing patch with 0, that sorting compares numbers rather than
 * text, and that each of six malformed inputs throws IllegalArgumentException.
 */
package me.dratavel.klib.compat

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServerVersionTest {
    @Test
    fun `versions parse, order numerically and refuse malformed text`() {
        assertEquals(ServerVersion.of(1, 21, 0), ServerVersion.parse("1.21"))
        // Sorted as strings, "1.12.2" would come before "1.9.0"; numeric order puts it after.
        assertEquals(
            listOf("1.9.0", "1.12.2", "1.21.0", "26.1.2"),
            listOf("26.1.2", "1.21", "1.12.2", "1.9").map(ServerVersion::parse).sorted().map { it.toString() },
        )
        for (bad in listOf("", "1", "1.x", "1.21.", "v1.21", "1.2.3.4")) {
            assertThrows<IllegalArgumentException>(bad) { ServerVersion.parse(bad) }
        }
    }
}
