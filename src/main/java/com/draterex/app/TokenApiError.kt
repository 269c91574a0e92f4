/*
 * An IllegalStateException that carries a numeric status code with its message.
 */
package com.draterex.app

open class TokenApiError(
    val statusCode: Int,
    message: String
) : IllegalStateException(message)
