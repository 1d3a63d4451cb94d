package io.github.syravel.kolibri

/**
 * A singleton [Cleaner] that is used for clearing [NativeObject]s
 * once they have been garbage collected.
 */
public object NativeCleaner {
    /**
     * One cleaner shared by all native objects, created on first access.
     */
    public val cleaner: Cleaner = Cleaner.create()
}
