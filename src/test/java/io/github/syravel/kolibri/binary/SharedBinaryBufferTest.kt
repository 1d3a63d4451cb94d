/*
 * Checks that BinaryBuffer.shared gives each thread its own buffer: a new thread starts at
 * position 0, and its writes leave the first thread's position and data untouched.
 */
package io.github.syravel.kolibri.binary

import io.github.syravel.kolibri.Kolibri
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals

class SharedBinaryBufferTest {
    @Test
    fun sharesOneBufferPerThread() {
        Kolibri.load()
        BinaryBuffer.shared().putString("kolibri").putInt(7)
        val written = BinaryBuffer.shared().position

        var otherStart = -1
        // otherStart is set inside the thread and read only after join, which makes that write
        // visible here.
        thread {
            otherStart = BinaryBuffer.shared().position
            BinaryBuffer.shared().putString("other").putInt(8)
        }.join()

        val buffer = BinaryBuffer.shared()
        assertEquals(0, otherStart)
        assertEquals(written, buffer.position)
        buffer.position = 0
        assertEquals("kolibri", buffer.getString())
        assertEquals(7, buffer.getInt())
    }
}
