/*
 * Edits the signed-in account's profile as local drafts and hands the result to a save action
 * supplied by the caller. Each draft field is saveable state keyed by the remote snapshot's
 * applyKey, so a profile arriving with a new key replaces every draft at once. A picked photo is
 * accepted only for the user who opened the picker. The crop step then stores its output file as
 * the avatar. The nameplate tint comes from the custom hex only while the nameplate key is
 * "custom". The status line shows a local crop error first and the caller's save status otherwise.
 */
package com.belnefen.lightcontrol

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap
import com.belnefen.lightcontrol.ui.screens.mine.LocalImageCrop
import com.belnefen.lightcontrol.ui.screens.mine.ProfileNameplateColorPanel
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones

/** The nameplate key of a profile whose nameplate uses its own custom colour. */
private const val customNameplate = "custom"

/**
 * The ProfileDetail screen: the profile card (avatar, name, nameplate, signature), the name and
 * signature fields, the nameplate's custom colour panel, and the save, which sends the draft to
 * the account through the root's ProfileDraftAction. The drafts start again from each profile the
 * account sends.
 */
@Composable
internal fun ProfileDetailRouteContent(
    authSession: MutableState<AuthSessionSnapshot>,
    remote: ProfileRemoteSnapshot?,
    saveStatus: String,
    saveProfile: ProfileDraftAction,
    onBack: () -> Unit,
) {
    // editOwner is the current user's id, or "" when the session has none; the picker result is
    // later compared against this value.
    val session = authSession.value
    val editOwner = session.userId.orEmpty()
    // Keying on applyKey discards the saved text whenever the account sends a profile with a
    // different key, and re-seeds it from that profile; with no profile the field starts as "".
    val nickname = rememberSaveable(remote?.applyKey) { mutableStateOf(remote?.nickname.orEmpty()) }
    val signature = rememberSaveable(remote?.applyKey) { mutableStateOf(remote?.signature.orEmpty()) }
    val nameplateColor = rememberSaveable(remote?.applyKey) { mutableStateOf(remote?.nameplateColor.orEmpty()) }
    // A profile without a custom colour starts the draft at "#8B5CF6", so the colour panel always
    // has a hex to show.
    val customColorHex = rememberSaveable(remote?.applyKey) { mutableStateOf(remote?.customColorHex ?: "#8B5CF6") }
    // The account's avatar as it was read (a data URL) until a crop or the default replaces it.
    val avatarUri = rememberSaveable(remote?.applyKey) { mutableStateOf(remote?.avatarUri ?: remote?.avatarDataUrl) }
    // Not keyed by applyKey, so a profile reload does not clear it. Being saveable, it still holds
    // the owner if the activity is recreated while the picker is open. It is never reset here.
    val avatarPickerOwner = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: a crop error shown here is lost on recreation, and pressing save clears it.
    val localStatus = remember { mutableStateOf("") }
    // A photo picked for another account's edit is dropped; a kept one is cropped, and the crop's file is the avatar.
    val avatarCropSource = remember { mutableStateOf<Uri?>(null) }
    // A cancelled picker returns null and changes nothing; a uri is kept only when the recorded
    // owner still equals the current user id.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && avatarPickerOwner.value == editOwner) avatarCropSource.value = uri
    }
    // The crop UI is composed only while a source is set; every outcome clears the source, which
    // removes it again.
    avatarCropSource.value?.let { source ->
        LocalImageCrop(
            source,
            onCancel = { avatarCropSource.value = null },
            onSaved = { avatarUri.value = it; avatarCropSource.value = null },
            onError = { localStatus.value = it; avatarCropSource.value = null },
        )
    }
    // Example: key "custom" with hex "#8B5CF6" gives that parsed colour. Any other key, or a hex
    // that parse turns into null, falls back to the theme's primary colour.
    val activeNameplateColor = ThemeTones.parse(customColorHex.value)?.takeIf { nameplateColor.value == customNameplate }
        ?: MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp)) {
        IosTopBar("个人资料", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            GlassCard {
                // ProfileDetailAvatarContent returns a content lambda that is run with the card's
                // receiver. The background bitmap helper is given null when there is no avatar
                // uri.
                ProfileDetailAvatarContent(
                    avatarPickerOwner, editOwner, avatarLauncher, activeNameplateColor, avatarUri, localStatus,
                    homeBackgroundBitmap(avatarUri.value?.let { HomeBackgroundAsset(it) }), nickname, session, signature,
                )(this)
            }
            OutlinedTextField(nickname.value, { nickname.value = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
            OutlinedTextField(signature.value, { signature.value = it }, Modifier.fillMaxWidth(), label = { Text("个性签名") })
            // The second argument tells the panel whether the custom colour is active. Picking any
            // hex also switches the nameplate key to custom, so the pick takes effect at once.
            ProfileNameplateColorPanel(customColorHex.value, nameplateColor.value == customNameplate) { hex ->
                customColorHex.value = hex
                nameplateColor.value = customNameplate
            }
            (localStatus.value.ifBlank { saveStatus }).takeIf { it.isNotBlank() }?.let { Text(it, color = muted, fontSize = 13.sp) }
            CapsuleButton("保存资料", Modifier.fillMaxWidth(), accent = true) {
                // Clearing the local status first lets the caller's saveStatus show for this save.
                localStatus.value = ""
                // Name and signature are trimmed and the third draft field is always "". The
                // avatar is whatever avatarUri holds: the data URL as read, a cropped file, or
                // null. Both callbacks ignore their results, so the drafts only reset when a
                // profile with a new applyKey comes back.
                saveProfile(
                    ProfileDraft(nickname.value.trim(), signature.value.trim(), "", nameplateColor.value, customColorHex.value, avatarUri.value),
                    { _: ProfileRemoteSnapshot -> }, { _: String -> },
                )
            }
        }
    }
}
