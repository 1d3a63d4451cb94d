/*
 * Checks that a CountingNativeObject's native side is destroyed exactly once, by destroy or by the
 * cleaner after collection; destroyedCount is one running total, so each test compares against a
 * baseline.
 */
package io.github.syravel.kolibri

import kotlin.test.Test
import kotlin.test.assertEquals

class NativeObjectTest {
    @Test
    fun destroyFreesTheNativeObjectOnce() {
        val obj = CountingNativeObject()
        val before = CountingNativeObject.destroyedCount()

        obj.destroy()
        assertEquals(before + 1, CountingNativeObject.destroyedCount())
        assertEquals(0L, nativePointerOf(obj))

        // A second destroy must not count again, and a null object also reports pointer 0.
        obj.destroy()
        assertEquals(before + 1, CountingNativeObject.destroyedCount())
        assertEquals(0L, nativePointerOf(null))
    }

    @Test
    fun cleanerFreesACollectedObjectOnce() {
        val before = CountingNativeObject.destroyedCount()
        createAndDrop()

        // Polls for up to 10 s (10_000_000_000 ns), forcing GC every 20 ms, since collection and
        // the cleaner thread keep no fixed schedule.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (CountingNativeObject.destroyedCount() == before && System.nanoTime() < deadline) {
            System.gc()
            Thread.sleep(20)
        }
        assertEquals(before + 1, CountingNativeObject.destroyedCount())
    }

    /**
     * Creating the object in its own method leaves no reference in the test's frame, so it can
     * become unreachable.
     */
    private fun createAndDrop() {
        CountingNativeObject()
    }
}
