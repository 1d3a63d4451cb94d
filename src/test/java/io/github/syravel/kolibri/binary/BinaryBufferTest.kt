/*
 * Round-trips each BinaryBuffer writer used here through its reader in one buffer, and checks that
 * the strict ASCII and UTF-16 methods reject mismatched input. Each put returns the buffer, so
 * writes chain; reads must follow the same order, since the buffer keeps one position and untagged
 * values carry no type.
 */
package io.github.syravel.kolibri.binary

import java.nio.BufferOverflowException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BinaryBufferTest {
    /**
     * Each is 4,800 chars ("kolibri " is 8 chars, times 600), far longer than the short literals.
     */
    private val longAscii = "kolibri ".repeat(600)
    private val longUtf16 = "kolibrí ".repeat(600)

    @Test
    fun readsBackWhatItWrites() {
        val buffer = BinaryBuffer.allocate(32_000)
        buffer.putBoolean(true).putInt(-7).putLong(1L shl 40).putFloat(1.5f).putDouble(-2.25)
            .putString("ascii").putString("ütf-16 ✓").putString(longAscii).putString(longUtf16)
            .putAsciiString("plain").putUtf16String("wide")
            .putIntArray(intArrayOf(1, 2, 3)).putLongArray(longArrayOf(4L)).putDoubleArray(doubleArrayOf(0.5))
            .putFloatArray(floatArrayOf(2f, 3f)).putBooleanArray(booleanArrayOf(true, false))
            .putByteArray(byteArrayOf(9, 8)).putStringCollection(listOf("a", "ß"))
            .putInts(intArrayOf(5, 6)).putLongs(longArrayOf(7L)).putDoubles(doubleArrayOf(8.0))
            .putFloats(floatArrayOf(9f)).putBytes(byteArrayOf(10))
            .putTaggedNull().putTaggedBoolean(false).putTaggedInt(11).putTaggedLong(12L)
            .putTaggedFloat(13f).putTaggedDouble(14.0).putTaggedString("tagged").putTaggedByteArray(byteArrayOf(15))
            .putListHeader(2, 1).putMapHeader(3).putExternalSchemaHeader(42)
        // Keeping the end position lets the last assert prove the reads used exactly the bytes
        // written.
        val end = buffer.position
        buffer.position = 0

        assertEquals(true, buffer.getBoolean())
        assertEquals(-7, buffer.getInt())
        assertEquals(1L shl 40, buffer.getLong())
        assertEquals(1.5f, buffer.getFloat())
        assertEquals(-2.25, buffer.getDouble())
        // putString chose ASCII for "ascii" and UTF-16 for "ütf-16 ✓", as the strict getters show,
        // while getString reads either, including the putAsciiString value below.
        assertEquals("ascii", buffer.getAsciiString())
        assertEquals("ütf-16 ✓", buffer.getUtf16String())
        assertEquals(longAscii, buffer.getString())
        assertEquals(longUtf16, buffer.getString())
        assertEquals("plain", buffer.getString())
        assertEquals("wide", buffer.getUtf16String())
        assertContentEquals(intArrayOf(1, 2, 3), buffer.getIntArray())
        assertContentEquals(longArrayOf(4L), buffer.getLongArray())
        assertContentEquals(doubleArrayOf(0.5), buffer.getDoubleArray())
        assertContentEquals(floatArrayOf(2f, 3f), buffer.getFloatArray())
        assertContentEquals(booleanArrayOf(true, false), buffer.getBooleanArray())
        assertContentEquals(byteArrayOf(9, 8), buffer.getByteArray())
        // putStringCollection comes back as an int count followed by that many strings.
        assertEquals(listOf("a", "ß"), List(buffer.getInt()) { buffer.getString() })
        // putInts and the like store no length, so the reader passes the count; the Array writers
        // above carry one.
        assertContentEquals(intArrayOf(5, 6), buffer.getInts(2))
        assertContentEquals(longArrayOf(7L), buffer.getLongs(1))
        assertContentEquals(doubleArrayOf(8.0), buffer.getDoubles(1))
        assertContentEquals(floatArrayOf(9f), buffer.getFloats(1))
        assertContentEquals(byteArrayOf(10), buffer.getBytes(1))
        // Each tagged writer puts its tag first, then any value: null is 8 alone, boolean 0, int
        // 2, long 3, float 4, double 5, string 1, byte array 9, list header 6, map header 7,
        // external schema 10.
        assertEquals(8, buffer.getTag())
        assertEquals(0, buffer.getTag())
        assertEquals(false, buffer.getBoolean())
        assertEquals(2, buffer.getTag())
        assertEquals(11, buffer.getInt())
        assertEquals(3, buffer.getTag())
        assertEquals(12L, buffer.getLong())
        assertEquals(4, buffer.getTag())
        assertEquals(13f, buffer.getFloat())
        assertEquals(5, buffer.getTag())
        assertEquals(14.0, buffer.getDouble())
        assertEquals(1, buffer.getTag())
        assertEquals("tagged", buffer.getString())
        assertEquals(9, buffer.getTag())
        assertContentEquals(byteArrayOf(15), buffer.getByteArray())
        assertEquals(6, buffer.getTag())
        assertEquals(ListHeader(count = 2, elementTag = 1), buffer.getListHeader())
        assertEquals(7, buffer.getTag())
        assertEquals(3, buffer.getMapSize())
        assertEquals(10, buffer.getTag())
        assertEquals(42, buffer.getExternalSchemaId())
        assertEquals(end, buffer.position)
    }

    @Test
    fun refusesTheWrongEncoding() {
        assertFailsWith<IllegalArgumentException> { BinaryBuffer.allocate(16).putAsciiString("ascií") }
        // "no room" has 7 chars yet overflows 8 bytes, so the ASCII form writes more than the
        // chars alone.
        assertFailsWith<BufferOverflowException> { BinaryBuffer.allocate(8).putAsciiString("no room") }

        // The other encoding's strict getter throws IllegalStateException rather than misreading
        // the bytes.
        val utf16 = BinaryBuffer.allocate(16).putUtf16String("wide").apply { position = 0 }
        assertFailsWith<IllegalStateException> { utf16.getAsciiString() }
        val ascii = BinaryBuffer.allocate(16).putAsciiString("plain").apply { position = 0 }
        assertFailsWith<IllegalStateException> { ascii.getUtf16String() }
    }
}
