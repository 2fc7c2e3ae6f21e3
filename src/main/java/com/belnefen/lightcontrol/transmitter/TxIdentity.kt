/*
 * Checks a transmitter's JSON identity reply and builds a TxIdentity from it. parse requires API
 * version 1 and BLE protocol version 2. It then requires the reported zone count to match one of
 * the zone counts TxProducts.profiles lists for the product. The optional activeProfileId and
 * profiles fields must agree with that table too, and any failed require throws
 * IllegalArgumentException.
 */
package com.belnefen.lightcontrol.transmitter

import org.json.JSONObject

data class TxIdentity(
    val deviceID: String,
    val productID: String,
    val label: String,
    val firmware: String,
    val zones: Int,
) {
    companion object {
        fun parse(j: JSONObject): TxIdentity {
            require(j.txInt("apiVersion", 1..1) == 1)
            require(j.txInt("bleProtocolVersion", 2..2) == 2)
            val product = j.txText("productId")
            val zones = j.txInt("zoneCount", 1..30)
            // A product missing from the table gives null, which never equals true, so it is
            // rejected; with a table {a:4, b:8}, zoneCount 6 also fails.
            require(TxProducts.profiles[product]?.values?.contains(zones) == true) {
                "此发射器产品尚未支持"
            }
            if (j.has("activeProfileId")) {
                require(TxProducts.profiles[product]?.get(j.txText("activeProfileId")) == zones) {
                    "产品与协议不匹配"
                }
            }
            if (j.has("profiles")) {
                val advertised = j.getJSONArray("profiles").txObjects(8)
                val ids = advertised.map { it.txText("id") }
                // Advertised ids must be unique, and each must map to exactly the zone count its
                // entry reports.
                require(ids.distinct().size == ids.size && advertised.all { item ->
                    TxProducts.profiles[product]?.get(item.txText("id")) ==
                        item.txInt("zoneCount", 1..30)
                })
                if (j.has("activeProfileId")) {
                    require(ids.contains(j.txText("activeProfileId"))) {
                        "设备未提供当前协议"
                    }
                }
            }
            return TxIdentity(
                deviceID = j.txText("deviceId"),
                productID = product,
                label = j.txText("transmitterLabel"),
                firmware = j.txText("firmwareVersion"),
                zones = zones,
            )
        }
    }
}
