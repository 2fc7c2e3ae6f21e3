/*
 * Checks that a program's audio file can be prepared, and releases the probe player even when that
 * fails.
 */
package com.belnefen.lightcontrol.data.party

import android.media.MediaPlayer

private class ToggleProbe(private val item: PartyLocalProgram) {
    suspend operator fun invoke() {
        val probe = MediaPlayer()
        try {
            // A null audio throws NullPointerException.
            probe.setDataSource(item.audio!!.path)
            probe.prepare()
        } finally {
            probe.release()
        }
    }
}
