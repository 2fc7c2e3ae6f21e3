/*
 * Renders a centred profile header inside a column: a tappable avatar preview, the nickname, a
 * coloured nameplate pill, the signature and a row that either starts an avatar pick or clears the
 * chosen avatar. The caller owns every MutableState passed in. The header reads them during
 * composition and writes only avatarUri and localStatus, which it does when the avatar is reset.
 * Picking goes through chooseProfileAvatar with editOwner, the launcher and avatarPickerOwner.
 */
package com.belnefen.lightcontrol

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.devices.DeviceProfileSymbol

/**
 * Each MutableState is read through .value inside invoke, so Compose recomposes this content when
 * the caller changes them. avatarImage and activeNameplateColor are plain values, so new ones need
 * a new instance.
 */
internal class ProfileDetailAvatarContent(
    private val avatarPickerOwner: MutableState<String?>,
    private val editOwner: String,
    private val avatarLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val activeNameplateColor: Color,
    private val avatarUri: MutableState<String?>,
    private val localStatus: MutableState<String>,
    private val avatarImage: ImageBitmap?,
    private val nickname: MutableState<String>,
    private val session: AuthSessionSnapshot,
    private val signature: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The inner Column fills the width and centres its children with 16dp gaps, whatever the
        // outer ColumnScope arranges.
        Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tapping the avatar makes the same chooseProfileAvatar call as the row below does when no
        // avatar is set, so both entry points start the pick identically.
        Box(
            modifier = Modifier.clickable { chooseProfileAvatar(editOwner, avatarLauncher, avatarPickerOwner) }.semantics { contentDescription = "更换个人头像" },
            contentAlignment = Alignment.TopStart,
        ) {
            ProfileAvatarPreview(avatarImage, activeNameplateColor)
        }
        Text(
            text = nickname.value.ifBlank { defaultProfileNickname(session) },
            color = ink.copy(alpha = 0.82f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The pill uses the same activeNameplateColor as the avatar preview, so both always show
        // one colour.
        Box(
            modifier = Modifier.height(28.dp).background(activeNameplateColor, CircleShape).padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("个人名牌", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(
            text = signature.value.ifBlank { "未设置" },
            color = ink.copy(alpha = 0.62f),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // Picks an avatar when none is set, otherwise resets to the default one.
        Row(
            modifier =
                Modifier
                    .height(32.dp)
                    .clip(CircleShape)
                    .background(yaoPurple.copy(alpha = 0.10f))
                    .clickable {
                        // The branch tests avatarUri, not avatarImage, so while a URI is stored
                        // the row resets even if no image was decoded.
                        if (avatarUri.value == null) {
                            chooseProfileAvatar(editOwner, avatarLauncher, avatarPickerOwner)
                        } else {
                            // Clearing avatarUri recomposes this row back to its picker icon and
                            // label. A status message is then written to localStatus.
                            avatarUri.value = null
                            localStatus.value = "已恢复默认头像"
                        }
                    }.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon name and the label below both use the same null test as the click handler,
            // so what the row shows matches what a tap does.
            DeviceProfileSymbol(
                name = if (avatarUri.value == null) "photos" else "reset",
                color = yaoPurple,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = if (avatarUri.value == null) "点击头像从相册选择" else "恢复默认头像",
                color = yaoPurple,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
    }
}
