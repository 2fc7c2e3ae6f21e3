/*
 * Immutable row holding a cloud device's id, name, status and detail text.
 */
package com.belnefen.lightcontrol.devices

internal data class DeviceCenterCloudRow(
  val id: String,
  val name: String,
  val status: String,
  val detail: String,
)
