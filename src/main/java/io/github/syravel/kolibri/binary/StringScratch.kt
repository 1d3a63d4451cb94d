package io.github.syravel.kolibri.binary

/**
 * Reused arrays for encoding and decoding strings, grown when a larger one is asked for.
 */
internal class StringScratch {
    private var bytes = ByteArray(0)

    private var chars = CharArray(0)

    /**
     * Returns this scratch's byte array, of at least [size] bytes.
     */
    fun bytes(size: Int): ByteArray {
        if (bytes.size < size) {
            // Old contents are not copied, and the returned array can be longer than asked and
            // hold earlier data, so callers track the used length themselves.
            bytes = ByteArray(size)
        }
        return bytes
    }

    /**
     * Returns this scratch's char array, of at least [size] chars.
     */
    fun chars(size: Int): CharArray {
        if (chars.size < size) {
            chars = CharArray(size)
        }
        return chars
    }
}

/**
 * This thread's [StringScratch].
 */
internal val stringScratch: ThreadLocal<StringScratch> = ThreadLocal.withInitial(::StringScratch)
