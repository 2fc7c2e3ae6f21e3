/*
 * Pairs a remembered device and a native BLE controller with a read-only state, making a
 * no-argument callback that passes all three, in that order, to run194 and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.State
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.devices.RememberedDevice

/** Bound lambda forwarding its captured values. */
class BelnefenAppLambda194(
  val device: RememberedDevice,
  val controller: NativeLightBleController,
  val state: State<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run194(device, controller, state)

  companion object {
    @JvmStatic
    fun create(device: RememberedDevice, controller: NativeLightBleController, state: State<*>): BelnefenAppLambda194 = BelnefenAppLambda194(
      device,
      controller,
      state,
    )
  }
}
