@file:JvmName("StringExtensionsKt")

package io.github.syravel.kolibri

/**
 * Returns `true` if all characters of this string are ASCII characters,
 * `false` otherwise.
 */
public fun String.isAscii(): Boolean {
    for (i in indices) {
        if (get(i).code >= 128) {
            return false
        }
    }

    return true
}
