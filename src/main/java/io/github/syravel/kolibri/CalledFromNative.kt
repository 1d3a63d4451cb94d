package io.github.syravel.kolibri

/**
 * Marks a declaration that native code uses.
 *
 * @param by the native file that uses it.
 */
public annotation class CalledFromNative(
    public val by: String
)
