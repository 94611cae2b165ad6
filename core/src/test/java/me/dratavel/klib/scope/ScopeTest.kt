/*
 * Exercises Scope and observeOperation: capability lookup by type, disposal of installed resources
 * newest first even when one of them fails, refusal to install once disposed, and that cancelling
 * a coroutine waiting on a stage leaves the stage running while values and unwrapped failures
 * still come through.
 */
package me.dratavel.klib.scope

import java.util.concurrent.CompletableFuture
import java.util.logging.Logger
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import me.dratavel.klib.KLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ScopeTest {
    @Test
    fun `scope hands out capabilities by type and disposes installed resources newest first`() {
        val logger = KLogger(Logger.getLogger("scope"))
        val scope = Scope("name", logger)
        assertSame(logger, scope.findCapability(KLogger::class.java).get())
        // No Int was offered, so the lookup is empty; the offered "name" is a String and does not
        // match.
        assertFalse(scope.findCapability(Int::class.javaObjectType).isPresent)
        val order = mutableListOf<String>()
        scope.install(Disposable { order += "first" })
        scope.install(Disposable { order += "failing"; throw IllegalStateException("cleanup") })
        scope.install(Disposable { order += "last" })
        // The middle resource throws, yet the other two still run, and its exception is the one
        // rethrown.
        assertEquals("cleanup", assertThrows<IllegalStateException> { scope.dispose() }.message)
        assertEquals(listOf("last", "failing", "first"), order)
        assertThrows<IllegalStateException> { scope.install(Disposable {}) }
    }

    @Test
    fun `observeOperation leaves the stage alone when its waiter is cancelled`() = runBlocking {
        val stage = CompletableFuture<String>()
        val waiter = async { stage.observeOperation() }
        // Yielding lets the waiter start and register on the stage before it is cancelled.
        yield()
        waiter.cancel()
        assertFalse(stage.isCancelled)
        assertEquals("done", async { CompletableFuture.completedFuture("done").observeOperation() }.await())
        val failed = CompletableFuture<String>().also { it.completeExceptionally(IllegalArgumentException("bad")) }
        // thenApply wraps the failure in a CompletionException, which observeOperation unwraps to
        // the original IllegalArgumentException.
        assertEquals("bad", assertThrows<IllegalArgumentException> { runBlocking { failed.thenApply { it }.observeOperation() } }.message)
    }
}
