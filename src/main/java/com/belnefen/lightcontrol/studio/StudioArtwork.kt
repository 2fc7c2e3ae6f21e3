/*
 * Draws two studio preview stages in Compose and reads the system reduced-motion state that one of
 * them needs. StudioLightStage shows a row of lightstick images tinted by one StudioFrame.
 * StudioRecordStage reads a live frame and a playback position through lambdas, draws a glow and
 * mirrored wave arcs behind a disc, and spins the disc. rememberStudioReducedMotion keeps a state
 * in step with the animator duration scale by using a settings observer and a lifecycle observer.
 * That state turns off the disc spin and the wave motion.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnefen.lightcontrol.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun StudioLightStage(frame: StudioFrame, count: Int = 1, artwork: ImageBitmap? = null, onClick: () -> Unit = {}) {
    Box(Modifier.fillMaxWidth().height(210.dp).clickable(onClick = onClick), Alignment.Center) {
        // The glow alpha is a quarter of the brightness, so a brightness of 0.8 gives an alpha of
        // 0.2 at the centre, fading to transparent.
        Box(Modifier.size(220.dp).background(Brush.radialGradient(listOf(Color(frame.color.rgb()).copy(alpha=(frame.brightness*.25).toFloat()), Color.Transparent))))
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.Top) {
            // A count of 0 still draws 1 image, and a count of 9 draws 5.
            repeat(count.coerceIn(1,5)) {
                // The alpha starts at 0.76 and rises with brightness, so a brightness of 0.5 gives
                // 0.88. The drawable is the fallback when no artwork is passed.
                if (artwork == null) Image(painterResource(R.drawable.studio_lightstick), "屏幕灯光预览", Modifier.weight(1f).height(175.dp), alpha=(.76+frame.brightness*.24).toFloat())
                else Image(artwork, "屏幕灯光预览", Modifier.weight(1f).height(175.dp), alpha=(.76+frame.brightness*.24).toFloat())
            }
        }
    }
}

@Composable
fun StudioRecordStage(readFrame: () -> StudioFrame, position: () -> Int, playing: Boolean, enabled: Boolean, onToggle: () -> Unit, artwork: ImageBitmap? = null) {
    // The frame is read during composition, so the colour and energy here only change when this
    // function recomposes.
    val liveFrame = readFrame()
    val color = Color(liveFrame.color.rgb())
    // While paused, energy is zero, so the glow dims and the arcs stop growing.
    val energy = if (playing) liveFrame.brightness.toFloat() else 0f
    val reduceMotion = rememberStudioReducedMotion()
    val motionEnergy = if (reduceMotion) 0f else energy
    // The wave drawing lambda is cached by remember, so it reads this delegate at draw time to get
    // the latest alpha without rebuilding paths. For example, playing at energy 0.5 gives 0.15 +
    // 0.325 = 0.475.
    val bandAlpha by rememberUpdatedState(if (playing) .15f + energy * .65f else .10f)
    val bandBrush = remember { Brush.verticalGradient(listOf(Color.Magenta, Color(0xFF8B5CF6), Color.Cyan)) }
    val density = LocalDensity.current
    val strokes = remember(density) { with(density) { listOf(Stroke(2.5f.dp.toPx()), Stroke(1.5f.dp.toPx())) } }
    // The glow modifier is rebuilt only when the colour or energy changes.
    val glow = remember(color, energy) {
        Modifier.drawWithCache {
            val center = Offset(size.width / 2f, size.height / 2f)
            val glowBrush = Brush.radialGradient(
                listOf(color.copy(alpha = .03f + energy * .08f), Color.Transparent),
                center,
                minOf(size.width, size.height) * .5f,
            )
            onDrawBehind { drawCircle(brush = glowBrush) }
        }
    }
    // This is the half-span of each arc in radians: 0.53 at rest, rising to 0.83 at full motion
    // energy.
    val angle = 0.3 * motionEnergy + 0.53
    val bandCount = 3
    val samples = 36
    // Arcs on both sides of the disc: the first half opens to the left, the second to the right.
    val waves = remember(motionEnergy, strokes) {
        Modifier.drawWithCache {
            val center = Offset(size.width / 2f, size.height / 2f)
            val bands = ArrayList<Path>(bandCount * 2)
            for (index in 0..bandCount * 2 - 1) {
                val direction = if (index < bandCount) -1f else 1f
                val bandIndex = index % bandCount
                // The arcs step outward by band. At a width of 300 px, band 1 and energy 1, the
                // radius is 300 × 0.414 + 5 = 129.2 px.
                val radius = size.width * (.375f + bandIndex * .039f) + (3 + bandIndex * 2) * motionEnergy
                // Each outer band spans 0.045 rad less on each side than the one inside it.
                val spread = angle - bandIndex * .045
                val path = Path()
                for (step in 0..samples) {
                    // Each arc has 37 points that sweep evenly from -spread to +spread around the
                    // horizontal axis.
                    val offset = -spread + (step.toDouble() / samples) * (spread * 2.0)
                    // A negative direction mirrors x, which places the first three arcs on the
                    // left side.
                    val x = center.x + direction * cos(offset).toFloat() * radius
                    val y = center.y + sin(offset).toFloat() * radius
                    if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                bands.add(path)
            }
            onDrawBehind {
                bands.forEachIndexed { index, path ->
                    val band = index % bandCount
                    drawPath(
                        path,
                        brush = bandBrush,
                        alpha = bandAlpha * (1f - band * .18f),
                        style = if (band == 0) strokes[0] else strokes[1],
                    )
                }
            }
        }
    }
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(280.dp).clickable(enabled = enabled, onClick = onToggle),
        Alignment.Center,
    ) {
        // The square is capped at 340 dp, and the disc image takes 88% of it.
        val size = minOf(maxWidth, 340.dp)
        Box(Modifier.size(size).then(glow).then(waves))
        if (artwork == null) Image(
            painterResource(R.drawable.player_record_disc),
            null,
            Modifier.size(size * .88f).graphicsLayer { rotationZ = if (reduceMotion) 0f else (position() % 12_000) * .03f },
        )
        else Image(artwork, if (playing) "暂停" else "播放", Modifier.size(size * .88f))
        // The play/pause badge appears only over the default disc. With custom artwork, the image
        // carries that description instead.
        if (artwork == null) Surface(Modifier.size(64.dp), CircleShape, MaterialTheme.colorScheme.primary, border=BorderStroke(2.dp, Color.White.copy(alpha=.65f))) {
            // While playing, two white bars show the pause state under their own description.
            // Otherwise the play icon is shown.
            Box(contentAlignment=Alignment.Center) { if (playing) Row(Modifier.semantics(mergeDescendants=false){contentDescription="暂停"}, horizontalArrangement=Arrangement.spacedBy(5.dp), verticalAlignment=Alignment.Top) { repeat(2) { Box(Modifier.size(width=5.dp,height=22.dp).background(Color.White)) } } else Icon(Icons.Default.PlayArrow,"播放",Modifier.size(28.dp),tint=Color.White) }
        }
    }
}

@Composable
private fun rememberStudioReducedMotion(): Boolean {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The first value comes straight from settings, so the first frame is already correct before
    // the effect runs.
    val reduced = remember(context) { mutableStateOf(context.readStudioReduceMotion()) }
    DisposableEffect(context, owner.lifecycle) {
        val resolver = context.contentResolver
        val setting = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        // Changes are delivered on the main looper, so the Compose state is written from the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) = refreshStudioReduceMotion(context, reduced)
        }
        resolver.registerContentObserver(setting, false, observer)
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshStudioReduceMotion(context, reduced)
        }
        owner.lifecycle.addObserver(lifecycleObserver)
        // Reading again after registering catches a change made between the first read and
        // registration.
        refreshStudioReduceMotion(context, reduced)
        // Both observers are removed when the context or lifecycle changes or the caller leaves
        // composition, which avoids registering them twice.
        onDispose {
            resolver.unregisterContentObserver(observer)
            owner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
    // Reading the state here makes callers recompose whenever an observer flips it.
    return reduced.value
}

// Animations switched off in the system settings count as reduced motion.
private fun Context.readStudioReduceMotion(): Boolean =
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/**
 * Both observers and the effect's first check share this path to write the state.
 */
private fun refreshStudioReduceMotion(context: Context, reduced: MutableState<Boolean>) {
    reduced.value = context.readStudioReduceMotion()
}
