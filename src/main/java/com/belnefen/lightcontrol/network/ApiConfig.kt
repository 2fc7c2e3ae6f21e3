package com.belnefen.lightcontrol.network

object ApiConfig {
    const val BUSINESS_BASE_URL = "https://api.vendor.example/2/api/v1"
    const val PROTOCOL_BASE_URL = "https://api.vendor.example/3/api/v1"

    /**
     * The one setting for every server URL of the app: the system property belnefen.server (such
     * as http://127.0.0.1:8080) takes the place of a URL's scheme and host, and the path stays.
     * Unset, the given URLs stay as they are.
     */
    fun url(given: String): String {
        val server = System.getProperty("belnefen.server")?.trimEnd('/') ?: return given
        return server + given.replaceFirst(Regex("^[a-z]+://[^/]+"), "")
    }

    fun business(path: String) = ApiEndpoint(url(BUSINESS_BASE_URL), path)
    fun protocol(path: String) = ApiEndpoint(url(PROTOCOL_BASE_URL), path)
}
