/*
 * Checks that a failed Kolibri.load of a bad name throws, names that library and leaves isLoaded
 * false, so a later default load still succeeds.
 */
package io.github.syravel.kolibri

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KolibriTest {
    @Test
    fun loadsTheLibraryAfterAFailedLoad() {
        val error = assertFailsWith<IllegalStateException> { Kolibri.load("no-such-library") }
        assertContains(error.message.orEmpty(), "no-such-library")
        assertFalse(Kolibri.isLoaded)

        Kolibri.load()
        assertTrue(Kolibri.isLoaded)
    }
}
