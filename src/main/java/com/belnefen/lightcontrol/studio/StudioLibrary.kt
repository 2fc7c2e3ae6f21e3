/*
 * Bundles a list of programs with a list of damaged-file strings as one value.
 */
package com.belnefen.lightcontrol.studio

data class StudioLibrary(
    val programs: List<StudioProgram>,
    val damagedFiles: List<String>
)
