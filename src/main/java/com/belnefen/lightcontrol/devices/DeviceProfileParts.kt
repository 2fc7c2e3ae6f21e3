/*
 * Small building blocks of the device profile: a resource uri builder for built-in avatars, a
 * label and value row, a tinted info tile, a pill button with an optional long press, and a disc
 * standing in for a symbol. The profile screen lays these out. Colours come from the current
 * Material scheme unless a tint is passed in.
 */
package com.belnefen.lightcontrol.devices

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.protocol.A3Identity
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The uri of a bundled drawable, as a built-in avatar is saved. */
internal fun resourceAssetUri(context: Context, resId: Int): String =
    Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(context.packageName)
        .appendPath(resId.toString()).build().toString()

/** One label and value line of the device profile. */
@Composable
internal fun DeviceProfileInfoRow(label: String, value: String) {
    // The label takes all the spare width through weight, which pushes the value against the end
    // of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(value, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f), fontSize = 14.sp)
    }
}

/** A small tinted tile with a symbol, a label and a value. */
@Composable
internal fun DeviceProfileInfoPill(label: String, value: String, symbol: String, tint: Color, modifier: Modifier) {
    // The background comes before padding, so the 10 % tint fills the whole rounded tile and the
    // content sits 12 dp inside it.
    Column(
        modifier.background(tint.copy(alpha = 0.10f), RoundedCornerShape(18.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The symbol uses the full tint, while the tile background uses the same colour at 10 %
        // alpha.
        DeviceProfileSymbol(symbol, tint, Modifier.size(18.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), fontSize = 12.sp)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A pill button; a long press is offered only when onLongClick is given. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DeviceProfileAction(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // The background and click area come before the padding, so the whole padded pill is coloured
    // and tappable.
    Text(
        label,
        modifier = Modifier
            .background(if (enabled) scheme.primary else scheme.onSurface.copy(alpha = 0.12f), CircleShape)
            .combinedClickable(enabled = enabled, onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (enabled) Color.White else scheme.onSurface.copy(alpha = 0.46f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Placeholder art for the profile's symbols: one solid disc in the given colour. */
@Composable
internal fun DeviceProfileSymbol(name: String, color: Color, modifier: Modifier) {
    // The radius scales with the smaller side: in an 18 dp box it is about 5.8 dp for "camera" and
    // about 7.6 dp for every other name.
    Canvas(modifier) { drawCircle(color, radius = size.minDimension * if (name == "camera") 0.32f else 0.42f) }
}
