/*
 * A closed set of key-level edits a panel commit applies: removal, list replacement or scalar
 * write.
 */
package br.com.ralvaza

/** One change a metadata-panel commit applies to the block's key section. */
sealed interface PropOp {
    /**
     * Every operation targets one key, readable without matching the subtype.
     */
    val key: String

    /** Delete a key. */
    data class Remove(override val key: String) : PropOp

    /** Set a list key to this item list. */
    data class SetList(override val key: String, val items: List<String>) : PropOp

    /** Set a scalar value. */
    data class SetValue(override val key: String, val value: String) : PropOp
}
