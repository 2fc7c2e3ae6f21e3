/*
 * Either a Success value or a Failure with an error and nullable status code.
 */
package com.belnefen.lightcontrol.network

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failure(val statusCode: Int?, val error: ApiError) : ApiResult<Nothing>
}
