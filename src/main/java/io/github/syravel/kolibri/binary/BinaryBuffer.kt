package io.github.syravel.kolibri.binary

import io.github.syravel.kolibri.CalledFromNative
import io.github.syravel.kolibri.copyAsciiTo
import io.github.syravel.kolibri.isAscii
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A thin wrapper over a [ByteBuffer] used for primitive read/write operations.
 *
 * Implemented as an inline class. Buffers created by this class use native byte order
 * ([ByteOrder.nativeOrder]).
 *
 * ### Encoding Mechanics
 *
 * Strings are encoded with a [Int] length prefix. The **sign** of the length carries an encoding
 * flag:
 *
 * - **Positive length:** String is encoded as **ASCII** (1 byte per character).
 * - **Negative length (`|n|`):** String is encoded as **UTF-16** (2 bytes per character).
 *
 * ### Tagged Values
 *
 * For dynamic dispatch (used by lists, maps, and properties), values are prefixed with
 * a one-byte tag.
 */
@CalledFromNative(by = "kolibri/binary/BinaryBuffer.cpp")
@JvmInline
public value class BinaryBuffer private constructor(private val buffer: ByteBuffer) {

    public var position: Int
        get() = buffer.position()
        set(value) { buffer.position(value) }

    public var limit: Int
        get() = buffer.limit()
        set(value) { buffer.limit(value) }

    public val remaining: Int
        get() = buffer.remaining()

    /**
     * duplicate() shares the content but resets the byte order to big-endian, so native order is
     * set again. clear() gives the view position 0 and a limit equal to the capacity.
     */
    public fun duplicateView(): BinaryBuffer =
        BinaryBuffer(buffer.duplicate().order(ByteOrder.nativeOrder()).apply { clear() })

    // Basic Types

    public fun putTag(tag: Int): BinaryBuffer = apply { buffer.put(tag.toByte()) }

    /**
     * Masking keeps tags 128..255 non-negative instead of sign-extending them.
     */
    public fun getTag(): Int = buffer.get().toInt() and 0xFF

    public fun putBoolean(value: Boolean): BinaryBuffer = apply { buffer.put((if (value) 1 else 0).toByte()) }

    public fun putInt(value: Int): BinaryBuffer = apply { buffer.putInt(value) }

    public fun putLong(value: Long): BinaryBuffer = apply { buffer.putLong(value) }

    public fun putFloat(value: Float): BinaryBuffer = apply { buffer.putFloat(value) }

    public fun putDouble(value: Double): BinaryBuffer = apply { buffer.putDouble(value) }

    /**
     * Writes [value] as an [Int] length-prefixed string, choosing the encoding automatically.
     * Strings of up to 4096 chars first try the direct ASCII path; if the buffer lacks room,
     * the string is checked for ASCII instead. Non-ASCII strings are written as UTF-16.
     * Prefer [putAsciiString] / [putUtf16String] when the encoding is statically known.
     */
    public fun putString(value: String): BinaryBuffer = apply {
        val size = value.length
        // Strings up to this length may use the per-thread scratch arrays.
        val useScratch = size <= 4096

        val isAscii = if (useScratch) {
            // On NO_ROOM the string is classified anyway, so the usual write path below runs and
            // reports the overflow.
            when (tryPutAscii(value, size)) {
                WROTE_ASCII -> return this
                FOUND_NON_ASCII -> false
                else -> value.isAscii()
            }
        } else {
            value.isAscii()
        }

        if (isAscii) {
            buffer.putInt(size)
            if (useScratch) {
                val bytes = stringScratch.get().bytes(size)
                value.copyAsciiTo(bytes)
                buffer.put(bytes, 0, size)
            } else {
                // ISO-8859-1 maps each ASCII char to the same single byte.
                buffer.put(value.toByteArray(Charsets.ISO_8859_1))
            }
        } else {
            putUtf16(value, size)
        }
    }

    /**
     * Writes [value] as a length-prefixed ASCII string. Throws [IllegalArgumentException] if
     * [value] contains a non-ASCII character and [BufferOverflowException] if it does not fit.
     */
    public fun putAsciiString(value: String): BinaryBuffer = apply {
        when (tryPutAscii(value, value.length)) {
            WROTE_ASCII -> return this
            FOUND_NON_ASCII -> throw IllegalArgumentException("Not an ASCII string")
            else -> throw BufferOverflowException()
        }
    }

    /**
     * Writes [value] as a sign-encoded length-prefixed UTF-16 string: the length prefix is the
     * negated UTF-16 code-unit count.
     */
    public fun putUtf16String(value: String): BinaryBuffer = apply { putUtf16(value, value.length) }

    private fun putUtf16(value: String, size: Int) {
        // An empty string gets prefix 0, which reads back as an empty ASCII string. That is why
        // getUtf16String also accepts 0.
        buffer.putInt(-size)
        if (size <= 4096) {
            val chars = stringScratch.get().chars(size)
            value.toCharArray(chars, 0, 0, size)
            // The char view starts at the current position and keeps this buffer's native byte
            // order.
            buffer.asCharBuffer().put(chars, 0, size)
        } else {
            buffer.asCharBuffer().put(value)
        }
        // The char view does not advance this buffer's position.
        position += size * Short.SIZE_BYTES
    }

    /**
     * Writes [value] as a length-prefixed ASCII string directly into the buffer.
     * Returns [WROTE_ASCII] on success, [FOUND_NON_ASCII] on the first non-ASCII char,
     * or [NO_ROOM] if the buffer is too small.
     */
    private fun tryPutAscii(value: String, size: Int): Int {
        val start = buffer.position()
        // The check reserves the 4-byte prefix plus one byte per char. For example, with 100 bytes
        // left only strings of up to 96 chars fit. On NO_ROOM nothing has been written.
        if (size > buffer.limit() - start - Int.SIZE_BYTES) {
            return NO_ROOM
        }
        // Writes below use absolute indices, so the position moves only on success. An early
        // FOUND_NON_ASCII return leaves stray bytes past the position, and later writes overwrite
        // them.
        var index = start + Int.SIZE_BYTES
        var i = 0
        // The packed-long layout matches string order only in little-endian. Other orders take the
        // byte loop alone.
        if (LITTLE_ENDIAN) {
            // Packs 8 chars into one long write.
            while (i + 8 <= size) {
                val c0 = value[i].code
                val c1 = value[i + 1].code
                val c2 = value[i + 2].code
                val c3 = value[i + 3].code
                val c4 = value[i + 4].code
                val c5 = value[i + 5].code
                val c6 = value[i + 6].code
                val c7 = value[i + 7].code
                // Char codes are never negative, so the OR of all eight is 128 or more exactly
                // when at least one code is.
                if ((c0 or c1 or c2 or c3 or c4 or c5 or c6 or c7) >= 128) {
                    return FOUND_NON_ASCII
                }
                // In little-endian order c0 is the low byte and lands at index, so "ABCDEFGH" is
                // stored as bytes 0x41..0x48 in string order.
                buffer.putLong(
                    index,
                    c0.toLong() or (c1.toLong() shl 8) or (c2.toLong() shl 16) or (c3.toLong() shl 24) or
                        (c4.toLong() shl 32) or (c5.toLong() shl 40) or (c6.toLong() shl 48) or (c7.toLong() shl 56)
                )
                i += 8
                index += 8
            }
        }
        while (i < size) {
            val c = value[i].code
            if (c >= 128) {
                return FOUND_NON_ASCII
            }
            buffer.put(index, c.toByte())
            i++
            index++
        }
        // The prefix goes in last, once every char has proved to be ASCII.
        buffer.putInt(start, size)
        buffer.position(index)
        return WROTE_ASCII
    }

    /**
     * Any nonzero byte reads as true.
     */
    public fun getBoolean(): Boolean = buffer.get().toInt() != 0

    public fun getInt(): Int = buffer.getInt()

    public fun getLong(): Long = buffer.getLong()

    public fun getFloat(): Float = buffer.getFloat()

    public fun getDouble(): Double = buffer.getDouble()

    /**
     * Reads a length-prefixed string: a non-negative prefix is read as ASCII bytes
     * (decoded as ISO-8859-1), a negative one as UTF-16 chars.
     */
    public fun getString(): String = when (val length = buffer.getInt()) {
        in 0..4096 -> {
            // The scratch array is reused per thread. The String constructor copies the bytes, so
            // the result does not depend on it.
            val bytes = stringScratch.get().bytes(length)
            buffer.get(bytes, 0, length)
            String(bytes, offset = 0, length, Charsets.ISO_8859_1)
        }
        in Int.MIN_VALUE..-1 -> {
            // A prefix of -3 means 3 chars, which is 6 bytes.
            val size = -length
            if (size <= 4096) {
                val chars = stringScratch.get().chars(size)
                buffer.asCharBuffer().get(chars, 0, size)
                String(chars, offset = 0, size)
            } else {
                val chars = CharArray(size)
                buffer.asCharBuffer().get(chars)
                String(chars)
            }.also { position += size * Short.SIZE_BYTES }
        }
        else -> ByteArray(length).let {
            buffer.get(it)
            // Too long for the scratch buffer.
            String(it, Charsets.ISO_8859_1)
        }
    }

    /**
     * Reads a string known to contain only ASCII characters. Fails if the wire contains the
     * UTF-16 encoding marker instead.
     */
    public fun getAsciiString(): String {
        // An absolute get peeks at the prefix without consuming it, so getString reads it again.
        val nextEncodedLength = buffer.getInt(buffer.position())
        check(nextEncodedLength >= 0) { "Expected an ASCII string, found a UTF-16 one" }
        return getString()
    }

    /**
     * Reads a UTF-16 string, failing fast on a byte-encoding marker instead of silently decoding
     * the bytes as ASCII.
     */
    public fun getUtf16String(): String {
        val nextEncodedLength = buffer.getInt(buffer.position())
        check(nextEncodedLength <= 0) { "Expected a UTF-16 string, found an ASCII one" }
        return getString()
    }

    // Array Types

    public fun putDoubleArray(values: DoubleArray): BinaryBuffer = apply {
        buffer.putInt(values.size)
        putDoubles(values)
    }

    public fun putIntArray(values: IntArray): BinaryBuffer = apply {
        buffer.putInt(values.size)
        putInts(values)
    }

    public fun putLongArray(values: LongArray): BinaryBuffer = apply {
        buffer.putInt(values.size)
        putLongs(values)
    }

    public fun putFloatArray(values: FloatArray): BinaryBuffer = apply {
        buffer.putInt(values.size)
        putFloats(values)
    }

    public fun putBooleanArray(values: BooleanArray): BinaryBuffer = apply {
        buffer.putInt(values.size)
        // Each boolean takes one byte, unlike the bulk paths.
        values.forEach { putBoolean(it) }
    }

    public fun putByteArray(values: ByteArray): BinaryBuffer = apply {
        buffer.putInt(values.size)
        buffer.put(values)
    }

    public fun putStringCollection(values: Collection<String>): BinaryBuffer = apply {
        buffer.putInt(values.size)
        values.forEach { putString(it) }
    }

    public fun getDoubleArray(): DoubleArray = getDoubles(getInt())

    public fun getIntArray(): IntArray = getInts(getInt())

    public fun getLongArray(): LongArray = getLongs(getInt())

    public fun getFloatArray(): FloatArray = getFloats(getInt())

    public fun getBooleanArray(): BooleanArray {
        val size = getInt()
        // The initializer runs in index order, so the booleans are read back in the order they
        // were written.
        return BooleanArray(size) { getBoolean() }
    }

    public fun getByteArray(): ByteArray = getBytes(getInt())

    // Primitive Arrays (Bulk)

    public fun putDoubles(values: DoubleArray): BinaryBuffer = apply {
        buffer.asDoubleBuffer().put(values)
        // The typed view does not move this buffer, so the position advances by hand. For example,
        // 3 doubles advance it by 24 bytes.
        position += values.size * Double.SIZE_BYTES
    }

    public fun putInts(values: IntArray): BinaryBuffer = apply {
        buffer.asIntBuffer().put(values)
        position += values.size * Int.SIZE_BYTES
    }

    public fun putLongs(values: LongArray): BinaryBuffer = apply {
        buffer.asLongBuffer().put(values)
        position += values.size * Long.SIZE_BYTES
    }

    public fun putFloats(values: FloatArray): BinaryBuffer = apply {
        buffer.asFloatBuffer().put(values)
        position += values.size * Float.SIZE_BYTES
    }

    public fun putBytes(values: ByteArray): BinaryBuffer = apply {
        buffer.put(values)
    }

    public fun getDoubles(count: Int): DoubleArray {
        val array = DoubleArray(count)
        buffer.asDoubleBuffer().get(array)
        position += count * Double.SIZE_BYTES
        return array
    }

    public fun getInts(count: Int): IntArray {
        val array = IntArray(count)
        buffer.asIntBuffer().get(array)
        position += count * Int.SIZE_BYTES
        return array
    }

    public fun getLongs(count: Int): LongArray {
        val array = LongArray(count)
        buffer.asLongBuffer().get(array)
        position += count * Long.SIZE_BYTES
        return array
    }

    public fun getFloats(count: Int): FloatArray {
        val array = FloatArray(count)
        buffer.asFloatBuffer().get(array)
        position += count * Float.SIZE_BYTES
        return array
    }

    public fun getBytes(count: Int): ByteArray {
        val array = ByteArray(count)
        buffer.get(array)
        return array
    }

    // Tagged API

    public fun putTaggedNull(): BinaryBuffer = apply { putTag(8) }

    public fun putTaggedBoolean(value: Boolean): BinaryBuffer = apply {
        putTag(0)
        putBoolean(value)
    }

    public fun putTaggedInt(value: Int): BinaryBuffer = apply {
        putTag(2)
        putInt(value)
    }

    public fun putTaggedLong(value: Long): BinaryBuffer = apply {
        putTag(3)
        putLong(value)
    }

    public fun putTaggedFloat(value: Float): BinaryBuffer = apply {
        putTag(4)
        putFloat(value)
    }

    public fun putTaggedDouble(value: Double): BinaryBuffer = apply {
        putTag(5)
        putDouble(value)
    }

    public fun putTaggedString(value: String): BinaryBuffer = apply {
        putTag(1)
        putString(value)
    }

    public fun putTaggedByteArray(values: ByteArray): BinaryBuffer = apply {
        putTag(9)
        putByteArray(values)
    }

    public fun putListHeader(count: Int, elementTag: Int): BinaryBuffer = apply {
        putTag(6)
        putInt(count)
        putTag(elementTag)
    }

    /**
     * The tag 6 has already been consumed by the caller through getTag, so this reads only the
     * count and the element tag.
     */
    public fun getListHeader(): ListHeader = ListHeader(count = getInt(), elementTag = getTag())

    public fun putMapHeader(count: Int): BinaryBuffer = apply {
        putTag(7)
        putInt(count)
    }

    /**
     * Expects tag 7 to have been consumed already.
     */
    public fun getMapSize(): Int = getInt()

    public fun putExternalSchemaHeader(schemaId: Int): BinaryBuffer = apply {
        putTag(10)
        putInt(schemaId)
    }

    /**
     * Expects tag 10 to have been consumed already.
     */
    public fun getExternalSchemaId(): Int = getInt()

    public companion object {
        private const val WROTE_ASCII = 0
        private const val FOUND_NON_ASCII = 1
        private const val NO_ROOM = 2

        // Lets `tryPutAscii` pack eight ASCII chars into one long in the right byte order.
        private val LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

        // Each thread gets its own wrapper because position and limit are mutable state.
        private val threadBuffer: ThreadLocal<BinaryBuffer> =
            ThreadLocal.withInitial { BinaryBuffer(nativeGetBuffer().order(ByteOrder.nativeOrder())) }

        /**
         * Retrieves this thread's shared [BinaryBuffer]. Useful when a temporary buffer is needed
         * for one-off serialization without the overhead of a new allocation.
         */
        public fun shared(): BinaryBuffer = threadBuffer.get()

        /**
         * Allocates a fresh direct buffer of the requested [capacity] with native byte order.
         */
        public fun allocate(capacity: Int): BinaryBuffer {
            // allocateDirect starts big-endian, so native order is set to match the rest of the
            // class.
            val buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())
            return BinaryBuffer(buffer)
        }

        @JvmStatic
        private external fun nativeGetBuffer(): ByteBuffer
    }
}
