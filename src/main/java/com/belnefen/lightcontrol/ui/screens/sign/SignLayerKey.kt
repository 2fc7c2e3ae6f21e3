/*
 * Identifies one cached sign rendering; any differing field triggers re-rendering.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.graphics.Bitmap

internal data class SignLayerKey(
  val width: Int,
  val height: Int,
  val draft: SignDraft,
  val source: Bitmap? = null,
  val generation: Int = 0,
)
