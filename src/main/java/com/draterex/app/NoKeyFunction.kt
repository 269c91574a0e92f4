package com.draterex.app

// Default per-item content type: always null.
private object NoKeyFunction : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
