package com.belnefen.lightcontrol.data.party

data class PartyProgram(
    val name: String,
    val duration: Int,
    val cues: List<PartyCue>,
) {
    fun cue(at: Double): PartyCue {
        // Times outside 0 until duration get a fixed default cue.
        if (at < 0.0 || at >= duration) return PartyCue(0, 0, 0, 1000)
        // Binary search for the last cue whose time is at or before `at`.
        var low = 0
        var high = cues.size
        while (low + 1 < high) {
            val middle = (low + high) / 2
            if (cues[middle].time <= at) low = middle else high = middle
        }
        return cues[low]
    }
}
