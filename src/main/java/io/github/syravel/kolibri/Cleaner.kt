package io.github.syravel.kolibri

/**
 * Frees native pointers once the objects that hold them have become unreachable.
 *
 * Hands on to [java.lang.ref.Cleaner].
 */
public class Cleaner private constructor(
    private val cleaner: java.lang.ref.Cleaner
) {
    /**
     * Frees a native pointer.
     */
    public fun interface PointerFree {
        public fun free(pointer: Long)
    }

    /**
     * Has [free] called with [pointer] once [obj] has become unreachable,
     * or at the first [Cleanable.clean] of the returned object; never twice.
     */
    public fun registerPointer(obj: Any, pointer: Long, free: PointerFree): Cleanable {
        // The lambda captures only pointer and free, never obj; capturing obj would keep it
        // reachable, so the free would never run.
        val cleanable = cleaner.register(obj) { free.free(pointer) }
        return object : Cleanable {
            override fun clean() {
                // The underlying Cleanable runs its action at most once, so an explicit clean also
                // stops a later free by the cleaner thread.
                cleanable.clean()
            }
        }
    }

    public companion object {
        /**
         * Creates a new [Cleaner] with a thread of its own.
         */
        public fun create(): Cleaner = Cleaner(java.lang.ref.Cleaner.create())
    }
}
