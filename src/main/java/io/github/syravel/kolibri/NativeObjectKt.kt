@file:JvmName("NativeObjectKt")

package io.github.syravel.kolibri

import java.lang.ref.Reference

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
