/*
 * Holds a parsed program with its temporary file until the caller either renames that file onto
 * the target or deletes it.
 */
package com.belnefen.lightcontrol.data.party

import java.io.File

internal class PartyCacheStage(
    val program: PartyProgram,
    private val temporary: File,
    private val target: File,
) {
    fun commit(): PartyProgram {
        check(temporary.renameTo(target))
        return program
    }

    fun discard() {
        if (temporary.exists()) {
            check(temporary.delete())
        }
    }
}
