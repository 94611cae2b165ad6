/*
 * Checks how version strings reach the two compat providers and what each provider reports. pick
 * parses a string with ServerVersion.parse and takes the first provider whose supports accepts it,
 * so list order settles any overlap. The second test asks four bridges one question each and
 * compares the sidebar bridge classes.
 */
package me.dratavel.klib.compat

import me.dratavel.klib.compat.v1_12.V1_12CompatImplementation
import me.dratavel.klib.compat.v1_21.V1_21CompatImplementation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test

class CompatProvidersTest {
    private val providers = listOf(V1_12CompatImplementation(), V1_21CompatImplementation())
    private fun pick(version: String) = providers.firstOrNull { it.supports(ServerVersion.parse(version)) }?.id()

    @Test
    fun `each version goes to the provider whose range holds it`() {
        // The gaps are meant: for 1.20, 1.20.4, 26.2 and 1.8.8 neither provider's supports is
        // true, so pick gives null.
        assertEquals(
            listOf("compat-v1_12", "compat-v1_12", null, null, "compat-v1_21", "compat-v1_21", null, null),
            listOf("1.12.2", "1.19.4", "1.20", "1.20.4", "1.21", "26.1.2", "26.2", "1.8.8").map(::pick),
        )
    }

    @Test
    fun `providers expose their id, version and each bridge's answer`() {
        val (legacy, modern) = providers
        fun answers(provider: AbstractCompatProvider) = listOf(
            provider.capability(Capabilities.TEXT)!!.supportsComponents(),
            provider.capability(Capabilities.NBT)!!.usesDataComponents(),
            provider.capability(Capabilities.MATERIAL)!!.usesLegacyData(),
            provider.capability(Capabilities.INVENTORY)!!.hasInventoryViews(),
        )
        assertEquals(listOf(false, false, true, false), answers(legacy))
        assertEquals(listOf(true, true, false, true), answers(modern))
        assertEquals(ServerVersion.of(1, 12, 2), legacy.version())
        assertEquals(ServerVersion.of(1, 21, 0), modern.version())
        assertEquals("V1_12SidebarBridge", legacy.capability(Capabilities.SIDEBAR)!!.javaClass.simpleName)
        // The legacy provider's sidebar bridge must be a class of its own, not the one the modern
        // provider uses.
        assertNotSame(legacy.capability(Capabilities.SIDEBAR)!!.javaClass, modern.capability(Capabilities.SIDEBAR)!!.javaClass)
    }
}
