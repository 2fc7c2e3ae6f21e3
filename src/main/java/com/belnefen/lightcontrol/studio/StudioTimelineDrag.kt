/*
 * Turns a press on the timeline's clip bar into a move or edge resize of one clip.
 * studioTimelineDrag hands studioDirectDrag five callbacks that share the locals declared below:
 * the down callback finds the clip and builds a preview and a drag commit, start shows the ghost
 * and selects the clip, each move redraws the ghost through the preview, and end or cancel settles
 * the commit and clears clipDrag, ghost and draggingClip.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import kotlin.math.abs

internal suspend fun PointerInputScope.studioTimelineDrag(
    editable: Boolean,
    markerMode: Boolean,
    barTopFraction: Float,
    barHeightFraction: Float,
    clipDrag: MutableState<StudioDragCommit<StudioClip>?>,
    currentInteraction: State<Boolean>,
    currentProgram: State<StudioProgram>,
    currentWindow: State<Int>,
    currentOffset: State<Int>,
    currentScope: State<StudioRange?>,
    scroll: MutableFloatState,
    manualViewport: MutableState<Boolean>,
    draggingClip: MutableState<Boolean>,
    currentSelected: State<String?>,
    currentMarkers: State<List<JSONObject>>,
    ghost: MutableState<StudioClip?>,
    currentStart: State<() -> Unit>,
    currentSelect: State<(String) -> Unit>,
    currentPosition: State<Int>,
    currentSnapping: State<Boolean>,
    currentEdit: State<(StudioClip) -> Unit>
) {
    // Set again on every down; the later callbacks of the same gesture read these values.
    var original: StudioClip? = null; var origin = Offset.Zero; var edge = 0
    var preview: StudioClipDragPreview? = null
    // Drag slop: larger when moving the whole clip, smaller when resizing an edge
    studioDirectDrag(true, { (if(edge==0)8.dp else 2.dp).toPx() }, {
        original = null; preview = null; clipDrag.value = null
        // Presses outside the bar's vertical band, or when editing is off, are refused; original
        // was just cleared, so this returns false.
        if(!editable||!currentInteraction.value||markerMode||it.y<size.height*barTopFraction||
            it.y>size.height*(barTopFraction+barHeightFraction))return@studioDirectDrag original!=null
        val program=currentProgram.value; val window=currentWindow.value; val offset=currentOffset.value
        val scope=currentScope.value
        // scale is pixels per millisecond: a 1000 px width over a 10000 ms window gives 0.1, so x
        // = 250 with offset 2000 maps to time 4500.
        val scale=size.width.toDouble()/window; val time=offset+it.x/scale
        // Clip ranges are half-open, [start, end); with a scope, only a time inside it counts and
        // the clip is cut to that portion; clips locked by a repeat group are skipped.
        original=program.clips.firstOrNull{c->time>=c.startMs&&time<c.endMs}?.let{c->
            if(scope==null)c else if(time>=scope.startMs&&time<scope.endMs)StudioEditingScope.portion(c,scope)else null
        }?.takeIf{StudioRepeatGroups.locked(program,StudioRange(it.startMs,it.endMs))==null}
        if(original==null)return@studioDirectDrag false
        // coerceAtLeast(1) keeps the division defined when the program is no longer than the
        // window.
        origin=it; scroll.floatValue=offset.toFloat()/(program.durationMs-window).coerceAtLeast(1)
        manualViewport.value=true; draggingClip.value=true
        // At most a third of the clip's width, so both edge zones leave a middle: a 600 ms clip at
        // 0.1 is 60 px wide, giving a 20 px zone when 44 dp is larger.
        val threshold=kotlin.math.min(44.dp.toPx().toDouble(),original!!.durationMs*scale/3)
        // -1 = left edge, 1 = right edge, 0 = move the whole clip; edges only on the selected clip
        edge=when{original!!.id!=currentSelected.value->0
        kotlin.math.abs(it.x-(original!!.startMs-offset)*scale)<=threshold->-1
        kotlin.math.abs(it.x-(original!!.endMs-offset)*scale)<=threshold->1;else->0}
        // Snap targets are the program bounds, every marker time and both ends of each other clip.
        val fixed=listOf(0,program.durationMs)+currentMarkers.value.map{m->m.integer("timeMs")}+
            program.clips.filterNot{c->c.id==original!!.id}.flatMap{c->listOf(c.startMs,c.endMs)}
        preview=StudioClipDragPreview(original!!,program.durationMs,scope,edge,scale,StudioSnapTargets(fixed))
        clipDrag.value=StudioDragCommit(program,scope,original!!)
        true
    }, {
        // The commit may no longer match if the program or scope changed between down and slop.
        if(clipDrag.value?.accepts(currentProgram.value,currentScope.value)==true){
            draggingClip.value=true;ghost.value=original;currentStart.value();original?.let{currentSelect.value(it.id)}
        }
    }, {
        // Losing interaction or the commit's match cancels the commit and hides the ghost, but the
        // gesture keeps running until release.
        if(currentInteraction.value&&clipDrag.value?.accepts(currentProgram.value,currentScope.value)==true){
            // The preview gets the horizontal distance from the down point.
            ghost.value=preview?.at((it.x-origin.x).toDouble(),currentPosition.value,currentSnapping.value)
            ghost.value?.let{clipDrag.value?.preview(it)}
        }else{clipDrag.value?.cancel();ghost.value=null}
    }, {
        // The shared states are cleared before the finished clip is passed on, marked as manually
        // edited.
        val next=clipDrag.value?.finish(currentProgram.value,currentScope.value,currentInteraction.value);
        clipDrag.value=null; ghost.value=null;draggingClip.value=false;next?.let{currentEdit.value(it.copy(manuallyEdited=true))}
    }, {clipDrag.value?.cancel();clipDrag.value=null;ghost.value=null;draggingClip.value=false})
}

/**
 * A drag that starts at once, without a long press: [onDown] decides on the first touch whether
 * this drag may take it; once the pointer moves past [slop] ([horizontal]: sideways, and a
 * mostly vertical move is left to the scrolling page) [onStart] runs, then [onDrag] gets each
 * position until [onEnd]. A touch that ends before the slop, or a gesture taken elsewhere,
 * ends in [onCancel].
 */
internal suspend fun PointerInputScope.studioDirectDrag(
    horizontal: Boolean,
    slop: () -> Float,
    onDown: (Offset) -> Boolean,
    onStart: () -> Unit,
    onDrag: (Offset) -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit,
) = awaitEachGesture {
    // requireUnconsumed = false lets a press that a child already consumed still reach onDown.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!onDown(down.position)) return@awaitEachGesture
    var started = false
    try {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            // A lift after the slop ends the drag; a lift before it, or a lost pointer, cancels.
            if (change == null || !change.pressed) {
                if (started && change != null) onEnd() else onCancel()
                return@awaitEachGesture
            }
            if (!started) {
                val moved = change.position - down.position
                // Only in horizontal mode does a mostly vertical move past the slop give the
                // gesture up.
                val vertical = horizontal && abs(moved.y) > slop() && abs(moved.y) > abs(moved.x)
                if (change.isConsumed || vertical) {
                    onCancel()
                    return@awaitEachGesture
                }
                // Moves under the slop are left unconsumed, so other handlers can still claim
                // them.
                if ((if (horizontal) abs(moved.x) else moved.getDistance()) < slop()) continue
                started = true
                onStart()
            }
            // Once started, each change is consumed so that parents do not also scroll.
            change.consume()
            onDrag(change.position)
        }
    } catch (error: CancellationException) {
        // Cancelling the coroutine still runs onCancel before the exception is rethrown.
        onCancel()
        throw error
    }
}
