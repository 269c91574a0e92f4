package com.draterex.app

// Maps an item index to the key of the item at that index.
class ItemKeyAt(private val key: (Sale) -> Any, private val items: List<Sale>) :
    (Int) -> Any {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
