package io.github.syravel.kolibri.binary

/**
 * The header of a tagged list: its element [count] and the tag of its elements.
 */
public data class ListHeader(
    public val count: Int,
    public val elementTag: Int
)
