package com.draterex.app

// Maps an item index to the content type of the item at that index.
class ItemContentTypeAt(private val contentType: (Sale) -> Any?, private val items: List<Sale>) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
