/*
 * Holds an ok flag, optional data and error; meta defaults empty.
 */
package com.belnefen.lightcontrol.network

data class ApiResponse<T>(
    val ok: Boolean,
    val data: T?,
    val error: ApiError? = null,
    val meta: Map<String, Any?> = emptyMap()
)
