package com.belnefen.lightcontrol.studio

data class StudioFrame(val color: StudioColor, val brightness: Double) {
    companion object {
        /**
         * Black at zero brightness.
         */
        val off = StudioFrame(StudioColor.black, 0.0)
    }
}
