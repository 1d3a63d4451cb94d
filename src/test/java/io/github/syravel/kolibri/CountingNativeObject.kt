package io.github.syravel.kolibri

/**
 * Wraps a native object whose destructor counts (src/test/cpp/CountingNativeObject.cpp).
 */
class CountingNativeObject : NativeObject(nativeCreate()) {
    companion object {
        /**
         * Runs on the first nativeCreate call from the constructor, so the external functions
         * resolve.
         */
        init {
            System.loadLibrary("kolibri-test")
        }

        @JvmStatic external fun nativeCreate(): Long

        @JvmStatic external fun destroyedCount(): Int
    }
}
