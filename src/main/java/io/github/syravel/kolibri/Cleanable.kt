package io.github.syravel.kolibri

/**
 * An object holding a resource that can be released explicitly.
 */
public interface Cleanable {
    /**
     * Frees the resources associated with this object.
     */
    public fun clean()
}
