package io.github.syravel.kolibri

import java.lang.ref.Reference

/**
 * Base class for objects backed by a native pointer.
 *
 * The native object is destroyed when this object is garbage collected
 * or when [destroy] is called.
 *
 * @param pointer the pointer received from the native side.
 */
@CalledFromNative(by = "kolibri/NativeObject.cpp")
public abstract class NativeObject protected constructor(
    pointer: Long
) {
    @CalledFromNative(by = "kolibri/NativeObject.cpp")
    @JvmField @Volatile internal var nativePointer: Long = pointer

    /**
     * Initialized after nativePointer, so the cleaner keeps the original pointer after destroy
     * zeroes the field.
     */
    private val cleanable: Cleanable = NativeCleaner.cleaner
        .registerPointer(this, nativePointer, destroyer)

    public fun destroy() {
        // Same monitor as the reachabilityFenceOf fallback, so a fence there waits for a running
        // destroy.
        synchronized(this) {
            cleanable.clean()
            nativePointer = 0L
        }
    }

    private companion object {
        /**
         * Loads the native library before any instance exists or nativeDestroy is called.
         */
        init {
            Kolibri.load()
        }

        private val destroyer: Cleaner.PointerFree = Cleaner.PointerFree(::nativeDestroy)

        /**
         * Destroys the native object behind [pointer].
         */
        @JvmStatic private external fun nativeDestroy(pointer: Long)
    }
}

/**
 * Checked once; any failure selects the synchronized fallback.
 */
private val hasJvmReachabilityFence = try {
    Reference::class.java.getDeclaredMethod("reachabilityFence", Any::class.java)
    true
} catch (e: Throwable) {
    false
}

public fun nativePointerOf(obj: NativeObject?): Long {
    return obj?.nativePointer ?: 0L
}

/**
 * Keeps [obj] reachable up to this call.
 *
 * Uses [Reference.reachabilityFence] where it is available,
 * otherwise synchronizes on the object.
 */
public fun reachabilityFenceOf(obj: NativeObject?) {
    if (hasJvmReachabilityFence) {
        JvmReachabilityFence.fence(obj)
    } else if (obj != null) {
        synchronized(obj) {}
    }
}
