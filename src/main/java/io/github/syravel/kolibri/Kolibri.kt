package io.github.syravel.kolibri

internal const val DEFAULT_LIBRARY_NAME = "expo-kolibri"

/**
 * Loads Kolibri's native library.
 */
public object Kolibri {
    /**
     * Volatile so isLoaded can be read without taking the lock.
     */
    @Volatile
    private var loaded = false

    /**
     * Catches reentry from the same thread during loadLibrary, since the monitor is reentrant;
     * other threads wait on the lock instead.
     */
    private var loading = false

    public val isLoaded: Boolean get() = loaded

    /**
     * Loads Kolibri's native library under its default name.
     */
    public fun load() {
        load(DEFAULT_LIBRARY_NAME)
    }

    /**
     * Loads the native library [libraryName] through `System.loadLibrary`.
     * Does nothing if a library was already loaded or is being loaded.
     *
     * @throws IllegalStateException if the library could not be loaded.
     */
    public fun load(libraryName: String) {
        synchronized(this) {
            if (loaded || loading) {
                return
            } else {
                loading = true
            }

            try {
                System.loadLibrary(libraryName)
            } catch (e: UnsatisfiedLinkError) {
                throw IllegalStateException(
                    "Kolibri's native library ($libraryName) could not be loaded.",
                    e
                )
            } finally {
                loading = false
            }

            // Set only on success, so a failed load can be retried later.
            loaded = true
        }
    }
}
