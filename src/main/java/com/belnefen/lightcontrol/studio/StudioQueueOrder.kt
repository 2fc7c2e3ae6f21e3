package com.belnefen.lightcontrol.studio

internal fun studioQueueInOrder(
    programs: List<StudioProgram>,
    ids: List<String>,
): List<StudioProgram> {
    // The first program with a given id wins.
    val byID = HashMap<String, StudioProgram>(programs.size)
    for (program in programs) {
        if (!byID.containsKey(program.id)) byID[program.id] = program
    }
    // Output follows the order of ids; unknown ids are dropped and a repeated id repeats its
    // program.
    return ids.mapNotNull(byID::get)
}
