package com.draterex.app

// Maps an item index to the content type of the item at that index.
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The lookup reads items by index, so the index must be within bounds.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
