package com.draterex.app

// Default content type for LazyColumn items(): every element has a null content type.
object NullContentType : (Any) -> Nothing? {
    /**
     * A null for every element puts all items in one shared content type.
     */
    override fun invoke(element: Any) = null
}
