package io.github.syravel.kolibri

/**
 * A wrapper type for a pointer received from native code,
 * carried as a JNI `jlong`. May be zero.
 */
@JvmInline
public value class NativePointer(
    public val value: Long
)
