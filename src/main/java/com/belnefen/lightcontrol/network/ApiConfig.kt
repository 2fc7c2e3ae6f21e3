package com.belnefen.lightcontrol.network

object ApiConfig {
    const val BUSINESS_BASE_URL = "https://api.vendor.example/2/api/v1"
    const val PROTOCOL_BASE_URL = "https://api.vendor.example/3/api/v1"

    fun business(path: String) = ApiEndpoint(BUSINESS_BASE_URL, path)
    fun protocol(path: String) = ApiEndpoint(PROTOCOL_BASE_URL, path)
}
