package com.belnefen.lightcontrol.ui.screens.sign

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.mutableStateView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.GlassCard
import com.belnefen.lightcontrol.IosTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The LED sign screen: the sign playing above its editor (side by side on wide screens). The
 * draft, the saved signs ("常用语") and imported pictures live in SignStore's folder.
 */
@Composable
internal fun LightSignScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { SignStore(context.applicationContext) }
    val draft = remember { mutableStateOf(store.draft) }
    val reducedMotion = rememberLightSignReducedMotion()
    // Picking a preset, the same one again too, replaces the text and display settings.
    val presetState = remember { mutableStateOf("") }
    val preset = remember {
        mutableStateView({ presetState.value }) { picked ->
            presetState.value = picked
            if (picked.isNotEmpty()) draft.value = SignDraft.preset(picked)
        }
    }
    val colorTarget = remember { mutableStateOf("") }
    val importLogo = remember { mutableStateOf(false) }
    val pendingImageUri = remember { mutableStateOf<String?>(null) }
    val importing = remember { mutableStateOf(false) }
    val importGeneration = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf(true) }
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pendingImageUri.value = uri.toString()
    }
    BackHandler(onBack = onBack)

    // Every edit is kept, so the sign comes back as it was on the next start.
    LaunchedEffect(draft.value) {
        store.draft = draft.value
        if (store.failure == null) runCatching { store.save() }.onFailure { message.value = it.message ?: "保存失败" }
    }
    LaunchedEffect(Unit) {
        val missing = missingSignImages(draft, store)
        if (missing.isNotEmpty()) message.value = "${missing.joinToString("、")}无法读取，请重新选择"
    }
    // A picked image is read off the main thread; a cancel moves the generation on, so a late
    // result is dropped.
    LaunchedEffect(pendingImageUri.value) {
        val uri = pendingImageUri.value ?: return@LaunchedEffect
        val generation = importGeneration.intValue
        val logo = importLogo.value
        importing.value = true
        val result = withContext(Dispatchers.IO) { importSignImageResult(store, context, Uri.parse(uri), logo) }
        if (generation != importGeneration.intValue) return@LaunchedEffect
        result.onSuccess { name ->
            draft.value = if (logo) draft.value.copy(logo = name, logoShown = true) else draft.value.copy(image = name)
        }.onFailure { message.value = it.message ?: "图片无法读取" }
        importing.value = false
        pendingImageUri.value = null
    }

    val boxContent = LightSignScreenBoxContent(
        previewContent = {
            SignPreview(draft.value, store, reducedMotion, playing, Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(16.dp)))
            draft.value.validation?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            Row {
                TextButton({ playing = !playing }) { Text(if (playing) "暂停" else "播放") }
                TextButton({ fullscreen = true }) { Text("全屏") }
            }
        },
        draft, reducedMotion, preset, colorTarget, importLogo, picker, pendingImageUri, store, importing, importGeneration, message,
    )
    if (fullscreen) {
        LightSignFullscreen(
            draft.value, store, reducedMotion,
            editContent(draft, reducedMotion, preset, colorTarget, importLogo, picker, pendingImageUri, store, importing, importGeneration, message, false),
        ) { fullscreen = false }
    } else Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Box(Modifier.padding(horizontal = 16.dp)) { IosTopBar("LED 灯牌", onBack) }
        store.failure?.let { failure ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(failure, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                TextButton({ store.startFresh(); draft.value = store.draft }) { Text("重新开始") }
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            with(boxContent) { invoke() }
        }
    }

    val target = colorTarget.value
    if (target.isNotEmpty()) {
        val current = when (target) { "背景色" -> draft.value.background; "描边色" -> draft.value.outlineColor; else -> draft.value.foreground }
        var hex by remember(target) { mutableStateOf(current) }
        // Custom colour entry over the screen; tapping outside the card closes it.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
                .clickable(remember { MutableInteractionSource() }, null) { colorTarget.value = "" },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(24.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                    .clickable(remember { MutableInteractionSource() }, null) {}.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(target, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(hex, { hex = it.trim() }, singleLine = true, label = { Text("#RRGGBB") })
                Row(Modifier.align(Alignment.End)) {
                    TextButton({ colorTarget.value = "" }) { Text("取消") }
                    TextButton({
                        draft.value = when (target) {
                            "背景色" -> draft.value.copy(background = hex)
                            "描边色" -> draft.value.copy(outlineColor = hex)
                            else -> draft.value.copy(foreground = hex)
                        }
                        colorTarget.value = ""
                    }, enabled = hex.matches(Regex("#[0-9A-Fa-f]{6}"))) { Text("确定") }
                }
            }
        }
    }
}

/** The sign editor: message, text, display settings, background photo, logo and saved signs. */
internal fun editContent(
    draft: MutableState<SignDraft>,
    reducedMotion: Boolean,
    preset: MutableState<String>,
    colorTarget: MutableState<String>,
    importLogo: MutableState<Boolean>,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pendingImageUri: MutableState<String?>,
    store: SignStore,
    importing: MutableState<Boolean>,
    importGeneration: MutableIntState,
    message: MutableState<String?>,
    showText: Boolean,
): @Composable ColumnScope.() -> Unit = {
    message.value?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            TextButton({ message.value = null }) { Text("知道了") }
        }
    }
    if (showText) {
        OutlinedTextField(
            draft.value.text,
            { draft.value = draft.value.copy(text = it) },
            Modifier.fillMaxWidth(),
            label = { Text("展示内容") },
            supportingText = { Text("${draft.value.characterCount}/200") },
        )
    }
    SignEditContent(draft, preset, colorTarget, reducedMotion)
    SignSection("背景照片") {
        TextButton({ chooseImage(picker, importLogo, false) }, enabled = !importing.value) { Text("选择背景照片") }
        if (importing.value && !importLogo.value) {
            SignImportProgress("正在读取图片", cancelImportAction(importGeneration, pendingImageUri, importing))
        }
        if (draft.value.image.isNotEmpty()) {
            SignSlider("照片暗度", draft.value.imageDim, 0f..0.9f) { draft.value = draft.value.copy(imageDim = it) }
            TextButton({ draft.value = draft.value.copy(image = "") }) { Text("移除照片") }
        }
    }
    GlassCard {
        SignCardContent(importLogo, picker, pendingImageUri, draft, store, importing, importGeneration)
    }
    GlassCard {
        Text("常用语", fontSize = 18.sp)
        TextButton({
            store.favorites = (listOf(draft.value) + store.favorites.filter { it != draft.value }).take(50)
            runCatching { store.save() }.onFailure { message.value = it.message ?: "保存失败" }
        }, enabled = draft.value.validation == null) { Text("保存为常用语") }
        store.favorites.forEach { saved ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(saved.displayText, Modifier.weight(1f).clickable { draft.value = saved }.padding(vertical = 8.dp), fontSize = 15.sp)
                TextButton({
                    store.favorites = store.favorites - saved
                    runCatching { store.save() }.onFailure { message.value = it.message ?: "保存失败" }
                }) { Text("删除") }
            }
        }
    }
}
