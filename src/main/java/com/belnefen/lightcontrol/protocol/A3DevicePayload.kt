/*
 * Builds checked A3 command payloads for fixed patterns and 32-slot programs, clamping each colour
 * to its RGB components first.
 */
package com.belnefen.lightcontrol.protocol

object A3DevicePayload {
    private fun rgb(color: LightRgbColor) = color.clamped().run { listOf(red, green, blue) }

    fun fixed(value: A3Operation.Fixed): ByteArray {
        require(value.pattern in 1..10 && value.speed in 1..100)
        // Patterns 1 and 7 ignore the background, so it is sent as black.
        val background = if (setOf(1, 7).contains(value.pattern)) LightRgbColor(0, 0, 0) else value.background
        return A3Payload.checked(listOf(0x41, value.pattern) + rgb(value.foreground) + rgb(background) +
            listOf(value.speed, if (value.reversed) 1 else 0, 0, 0xF0))
    }

    fun program(steps: List<A3Step>): ByteArray {
        require(steps.size in 1..32)
        val body = mutableListOf(0x51)
        repeat(32) {
            val step = steps.getOrNull(it)
            // An empty slot is 15 followed by nine zeros, the same ten values a filled step takes.
            if (step == null) body += listOf(15) + List(9) { 0 } else {
                require(step.pattern in 1..33 && step.speed in 1..100)
                // Flag value: segmented adds 128 and reversed adds 1, so both give 129.
                body += listOf(0xF0, step.pattern, step.speed) + rgb(step.foreground) + rgb(step.background) +
                    listOf((if (step.segmented) 128 else 0) + (if (step.reversed) 1 else 0))
            }
        }
        // The body is 1 + 32 × 10 + 1 = 322 values.
        return A3Payload.checked(body + 15)
    }
}
