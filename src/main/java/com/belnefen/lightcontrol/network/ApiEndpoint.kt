/*
 * Joins base URL and path with exactly one slash between them.
 */
package com.belnefen.lightcontrol.network

data class ApiEndpoint(
    val baseUrl: String,
    val path: String
) {
    val url: String
        get() = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
