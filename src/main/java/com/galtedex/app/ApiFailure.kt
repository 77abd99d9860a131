/*
 * Exception that carries an error code, an optional request id, an HTTP status and a retry delay.
 */
package com.galtedex.app

class ApiFailure(
    val code: String,
    val requestId: String?,
    val status: Int = 0,
    val retryAfterSeconds: Int? = null,
) : Exception(code)
