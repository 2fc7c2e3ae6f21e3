package com.belnefen.lightcontrol.devices

// Normalizes an address so that "aa:bb-cc" and "AABBCC" compare equal.
fun deviceIdentity(address: String): String =
    address.trim().uppercase().replace(":", "").replace("-", "")

// Devices seen nearby, one per identity, minus those already connected.
fun <T> nearbyUnconnected(
    devices: List<T>,
    connectedAddresses: Collection<String>,
    address: (T) -> String,
): List<T> {
    val connected = connectedAddresses.map(::deviceIdentity).toSet()
    // distinctBy keeps the first device per identity, so input order decides which duplicate
    // survives.
    return devices
        .distinctBy { deviceIdentity(address(it)) }
        .filterNot { deviceIdentity(address(it)) in connected }
}
