package io.github.syravel.kolibri

/**
 * Returns `true` if all characters of this string are ASCII characters,
 * `false` otherwise.
 */
public fun String.isAscii(): Boolean {
    for (i in indices) {
        // Codes 128 and up are outside 7-bit ASCII.
        if (get(i).code >= 128) {
            return false
        }
    }

    return true
}

/**
 * Writes the code of each character of this string as one byte
 * into [bytes], from index 0.
 */
public fun String.copyAsciiTo(bytes: ByteArray) {
    for (i in indices) {
        // bytes must hold at least length bytes or this throws partway through.
        bytes[i] = get(i).code.toByte()
    }
}
