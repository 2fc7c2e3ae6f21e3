/*
 * Pairs a remembered device with its local store. When called with a HomeBackgroundAsset, it
 * passes all three to MainActivityBelnefenAppDispatch.callback115 and returns that result.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset

class BelnefenAppCallback115(
    val device: RememberedDevice,
    val store: DeviceLocalStore,
) : (HomeBackgroundAsset) -> Any? {
    override fun invoke(asset: HomeBackgroundAsset): Any? = MainActivityBelnefenAppDispatch.callback115(device, store, asset)

    companion object {
        @JvmStatic
        fun create(device: RememberedDevice, store: DeviceLocalStore): BelnefenAppCallback115 = BelnefenAppCallback115(device, store)
    }
}
