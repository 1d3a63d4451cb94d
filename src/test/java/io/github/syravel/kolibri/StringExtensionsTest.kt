/*
 * Checks isAscii: "~" still counts as ASCII, while "í" makes a string non-ASCII.
 */
package io.github.syravel.kolibri

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StringExtensionsTest {
    @Test
    fun tellsAsciiStrings() {
        assertTrue("Kolibri 1.0 ~".isAscii())
        assertFalse("Kolibrí".isAscii())
    }
}
