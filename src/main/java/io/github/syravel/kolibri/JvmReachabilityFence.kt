package io.github.syravel.kolibri

import java.lang.ref.Reference

/**
 * Wrapper around [Reference.reachabilityFence], kept in its own class so that
 * the method is only linked where it is known to exist.
 */
internal object JvmReachabilityFence {

    /**
     * Callers check hasJvmReachabilityFence first, so this links only where the method exists.
     */
    fun fence(obj: Any?) {
        Reference.reachabilityFence(obj)
    }
}
