/*
 * Sets a new state string on one member of one repeat group, then applies the change as an edit.
 * The group list is rebuilt and resynchronized off the main thread. The result is committed only
 * if the transport still holds the exact program the work began from.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun applyRepeatMemberState(
    transport: StudioTransport,
    program: StudioProgram,
    groupID: String,
    memberID: String,
    newState: String,
    editRevision: StudioEditRevision,
    editingScope: StudioRange?,
    history: StudioHistory,
    focusedGroupID: MutableState<String?>,
    historyVersion: MutableIntState,
    selected: MutableState<String>,
    message: MutableState<String>
) {
    val next = runInterruptible(Dispatchers.Default) {
        val groups = StudioRepeatGroups.groups(program).map { group ->
            if (group.id != groupID) group else {
                val members = group.members.map { member ->
                    if (member.section.id != memberID) member else {
                        member.copy(state = newState)
                    }
                }
                group.copy(members = members)
            }
        }
        val grouped = StudioRepeatGroups.set(program, groups)
        StudioRepeatGroups.synchronize(grouped)
    }
    // This is an identity check: if the transport's program was replaced during the background
    // work, the result is discarded and a message asks the user to set it again.
    if (transport.program !== program) {
        message.value = "节目已改变，请重新设置跟随。"
        return
    }
    applyEdit(transport, editRevision, editingScope, history, focusedGroupID, historyVersion, selected, false) { next }
}
