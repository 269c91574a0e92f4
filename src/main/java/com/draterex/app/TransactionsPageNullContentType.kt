/*
 * Content-type function that returns null for any item passed to it.
 */
package com.draterex.app

object TransactionsPageNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
