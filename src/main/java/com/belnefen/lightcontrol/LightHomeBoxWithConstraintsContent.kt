/*
 * Lays out the light control screen inside a BoxWithConstraints: a fixed content column (top bar
 * plus card content), a bottom drawer or its collapsed handle, and overlays for the device image,
 * custom colors and the sleep timer. The caller owns every MutableState passed in. Both the
 * children rendered here and the click lambdas read and write those same holders, so a change made
 * in one place recomposes the others. The layout measures itself through remembered pixel heights
 * (drawer, body, upper content), which feed back into the bottom reserve and the choice to scroll
 * the body. The timer posts a turn-off Runnable on the supplied Handler and reports the pending
 * Runnable, deadline and status back through callbacks rather than storing them itself.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmAudioEngine
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmAudioSample
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import com.belnefen.lightcontrol.ydp.YdpSession
import com.belnefen.lightcontrol.ydp.YdpState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds only what the caller passes in. Plain values such as powerOn-independent flags, strings,
 * timerDeadline and pendingTurnOffRunnable are fixed when the instance is built, so later changes
 * reach the screen only when a new instance is built with new values. MutableState parameters, by
 * contrast, are live and are mutated in place.
 */
internal class LightHomeBoxWithConstraintsContent(
    private val lightBlockingOverlayVisible: Boolean,
    private val drawerExpanded: MutableState<Boolean>,
    private val selectedDeviceImageUri: String?,
    private val deviceRecord: RememberedDevice?,
    private val imagePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val onDeviceAvatar: (String, HomeBackgroundAsset?) -> Unit,
    private val deviceImagePrefs: SharedPreferences,
    private val imagePopoverVisible: MutableState<Boolean>,
    private val selectedColor: MutableState<String>,
    private val powerOn: MutableState<Boolean>,
    private val customColorPrefs: SharedPreferences,
    private val lastYdpUserIntent: MutableLongState,
    private val ydpCommitJob: MutableState<Job?>,
    private val ydpSession: YdpSession?,
    private val selectedMode: MutableState<LightPanelMode>,
    private val ydpCommitScope: CoroutineScope,
    private val canWrite: Boolean,
    private val onSendCommand: (LightCommand) -> Boolean,
    private val brightness: MutableFloatState,
    private val timerStatus: String,
    private val timerDeadline: Long?,
    private val timerSheetVisible: MutableState<Boolean>,
    private val pendingTurnOffRunnable: Runnable?,
    private val timerHandler: Handler,
    private val onPendingTurnOffRunnableChange: (Runnable?) -> Unit,
    private val onTimerStatusChange: (String) -> Unit,
    private val onExecuteTimer: () -> Boolean,
    private val onTimerDeadlineChange: (Long?) -> Unit,
    private val onBack: () -> Unit,
    private val favoritesVisible: MutableState<Boolean>,
    private val selectedEffect: MutableState<String>,
    private val availableEffectPresets: List<LightEffectPreset>,
    private val ydpLiveState: YdpState?,
    private val lightFavoriteStore: LightFavoriteStore,
    private val speed: MutableFloatState,
    private val favoritePrefs: SharedPreferences,
    private val savedEffectStatus: MutableState<String>,
    private val localActionStatus: MutableState<String>,
    private val deviceReady: Boolean,
    private val previewDeviceName: String,
    private val lightControlStatus: String,
    private val controlColorState: LightControlColorState,
    private val activeControlAddress: String?,
    private val selectedLightControlTargets: List<DeviceControlTarget>,
    private val onOpenPermissionCheck: () -> Unit,
    private val showBroadcastPanel: Boolean,
    private val broadcastStatus: String,
    private val themeAccentColor: Color,
    private val onCheckBroadcast: () -> Unit,
    private val reviewLightPreview: Boolean,
    private val isBleReady: Boolean,
    private val onStartBroadcast: (LightRgbColor) -> Boolean,
    private val rhythmColors: MutableState<LightRhythmColorConfig>,
    private val selectedDeviceImage: ImageBitmap?,
    private val a3Control: A3UiControl?,
    private val multiControlTargets: List<A3MultiTarget>,
    private val onSelectMultiTarget: (String) -> Boolean,
    private val deviceActionIcon: LightIconType,
    private val deviceActionTitle: String,
    private val onOpenDeviceSwitch: () -> Unit,
    private val onOpenLightSync: () -> Unit,
    private val broadcastActivated: Boolean,
    private val rhythmRunToken: AtomicInteger,
    private val rhythmAudioEngine: LightRhythmAudioEngine,
    private val onBroadcastModeChange: (Boolean, LightRgbColor?, Int) -> Unit,
    private val rhythmAudioSample: MutableState<LightRhythmAudioSample?>,
    private val effectPreviewCapabilityStatus: LightEffectCapabilityStatus,
    private val previewEffectPresets: List<LightEffectPreset>,
    private val previewLightEffectMode: LightMode,
    private val localInteractionReady: Boolean,
    private val effectCapabilityStatus: LightEffectCapabilityStatus,
    private val microphoneGranted: Boolean,
    private val phoneRhythmMode: MutableState<String>,
    private val onBeginPhoneOutput: () -> Unit,
    private val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val customColors: MutableState<List<LightCustomColorItem>>,
    private val addCustomColorDialogVisible: MutableState<Boolean>,
    private val pendingDeleteCustomColor: MutableState<LightCustomColorItem?>,
    private val structureSettingsVisible: MutableState<Boolean>,
    private val onOpenDeviceSettings: () -> Unit,
    private val onTurnOnA3Targets: () -> Boolean,
    private val stagePickerAddress: MutableState<String?>,
    private val unboundImageRevision: MutableIntState,
) {
    // Declared as an extension operator on BoxWithConstraintsScope so it can read maxHeight and
    // use align on its direct children. It therefore has to be called from inside a
    // BoxWithConstraints content lambda, with this instance as the receiver.
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The safe-drawing insets are subtracted so that the panel height is based on the area not
        // covered by the status bar, cutouts or navigation bar.
        val safeInsets = WindowInsets.safeDrawing.asPaddingValues()
        // Worked example: maxHeight 800dp with a 40dp top inset and a 24dp bottom inset gives
        // 736dp of usable height.
        val contentMaxHeight =
            maxHeight -
                    safeInsets.calculateTopPadding() -
                    safeInsets.calculateBottomPadding()
        // Depends on drawerExpanded, so the height is recomputed whenever the drawer opens or
        // closes. The result is handed to LightHomeCardContent as fixedLightPanelHeight.
        val fixedLightPanelHeight =
            lightPanelHeightForViewport(contentMaxHeight, drawerExpanded.value)
        // Needed to convert the drawer's measured pixel height into dp, and to turn the dp reserve
        // into pixels for the scroll check.
        val screenDensity = LocalDensity.current
        // A value of 0 means the drawer has not been measured yet. Only the drawer's onSizeChanged
        // writes it. It keeps its last value after the drawer closes, so reopening starts from the
        // previous height rather than the fallback.
        val drawerHeightPx = remember { mutableIntStateOf(0) }
        // Until a real measurement exists, 86dp is used so the first open still reserves some room
        // below the content.
        val drawerOverlaySafeHeight =
            if (drawerHeightPx.intValue > 0)
                // Worked example: a measured height of 258px at density 3 converts to 86dp.
                with(screenDensity) { drawerHeightPx.intValue.toDp() }
            else
                86.dp
        // This is the bottom space while the drawer is closed. The same 40dp is also added on top
        // of the drawer height when it is open, so the open reserve is always larger.
        val drawerClosedBottomInset = 40.dp
        // Worked example: a drawer measured at 300px on a density-2 screen gives 150dp, plus 40dp,
        // for 190dp.
        val drawerOpenBottomInset = drawerOverlaySafeHeight + drawerClosedBottomInset
        // A single value drives both the column's bottom padding and the scroll decision, so the
        // two stay consistent when the drawer toggles.
        val drawerReserve =
            if (drawerExpanded.value)
                drawerOpenBottomInset
            else
                drawerClosedBottomInset
        // Filled through onBodyHeightChange. While it is 0, scrolling stays off. Worked example at
        // density 3 with the drawer closed: a body of 2000px and upper content of 1500px leaves
        // 500px, and (40dp + 128dp) × 3 = 504px. Since 500 < 504, the body scrolls.
        val bodyHeightPx = remember { mutableIntStateOf(0) }
        // Passed as a live holder to LightHomeCardContent, which has access to write it. Its value
        // is subtracted from the body height in the scroll check.
        val upperContentHeightPx = remember { mutableIntStateOf(0) }
        // Scroll the whole body once the space left below the upper content is smaller than the drawer reserve plus 128dp.
        val bodyScrollEnabled =
            if (bodyHeightPx.intValue > 0)
                (bodyHeightPx.intValue - upperContentHeightPx.intValue) <
                        with(screenDensity) {
                            (drawerReserve + 128.dp).toPx()
                        }
            else
                false
        // Remembered so the callback keeps the same identity across recompositions. The lambda
        // only stores the reported pixel height into bodyHeightPx.
        val onBodyHeightChange =
            remember { { value: Int -> bodyHeightPx.intValue = value } }
        // bottomPadding = drawerReserve keeps the last content clear of the drawer or handle drawn
        // over the bottom of the box. bodyScrollEnabled is passed both to the column and to the
        // card content, so both use the same decision.
        LightControlFixedContentColumn(
            bodyScrollEnabled = bodyScrollEnabled,
            bottomPadding = drawerReserve,
            onBodyHeightChange = onBodyHeightChange,
            header = {
                LightHomeTopBar(
                    onBack = onBack,
                    imagePopoverVisible = imagePopoverVisible,
                    favoritesVisible = favoritesVisible,
                    selectedEffect = selectedEffect,
                    availableEffectPresets = availableEffectPresets,
                    selectedMode = selectedMode,
                    ydpLiveState = ydpLiveState,
                    selectedColor = selectedColor,
                    lightFavoriteStore = lightFavoriteStore,
                    brightness = brightness,
                    speed = speed,
                    favoritePrefs = favoritePrefs,
                    context = context,
                    savedEffectStatus = savedEffectStatus,
                    localActionStatus = localActionStatus,
                )
            },
            content = {
                LightHomeCardContent(
                    bodyScrollEnabled = bodyScrollEnabled,
                    drawerReserve = drawerReserve,
                    upperContentHeightPx = upperContentHeightPx,
                    deviceReady = deviceReady,
                    previewDeviceName = previewDeviceName,
                    lightControlStatus = lightControlStatus,
                    controlColorState = controlColorState,
                    activeControlAddress = activeControlAddress,
                    selectedLightControlTargets = selectedLightControlTargets,
                    ydpSession = ydpSession,
                    onOpenPermissionCheck = onOpenPermissionCheck,
                    showBroadcastPanel = showBroadcastPanel,
                    broadcastStatus = broadcastStatus,
                    themeAccentColor = themeAccentColor,
                    onCheckBroadcast = onCheckBroadcast,
                    reviewLightPreview = reviewLightPreview,
                    isBleReady = isBleReady,
                    onStartBroadcast = onStartBroadcast,
                    context = context,
                    selectedMode = selectedMode,
                    rhythmColors = rhythmColors,
                    brightness = brightness,
                    powerOn = powerOn,
                    lastYdpUserIntent = lastYdpUserIntent,
                    ydpCommitJob = ydpCommitJob,
                    ydpCommitScope = ydpCommitScope,
                    canWrite = canWrite,
                    onSendCommand = onSendCommand,
                    selectedColor = selectedColor,
                    speed = speed,
                    selectedDeviceImage = selectedDeviceImage,
                    a3Control = a3Control,
                    multiControlTargets = multiControlTargets,
                    onSelectMultiTarget = onSelectMultiTarget,
                    deviceActionIcon = deviceActionIcon,
                    deviceActionTitle = deviceActionTitle,
                    onOpenDeviceSwitch = onOpenDeviceSwitch,
                    onOpenLightSync = onOpenLightSync,
                    broadcastActivated = broadcastActivated,
                    rhythmRunToken = rhythmRunToken,
                    rhythmAudioEngine = rhythmAudioEngine,
                    onBroadcastModeChange = onBroadcastModeChange,
                    localActionStatus = localActionStatus,
                    rhythmAudioSample = rhythmAudioSample,
                    fixedLightPanelHeight = fixedLightPanelHeight,
                    effectPreviewCapabilityStatus = effectPreviewCapabilityStatus,
                    previewEffectPresets = previewEffectPresets,
                    previewLightEffectMode = previewLightEffectMode,
                    localInteractionReady = localInteractionReady,
                    effectCapabilityStatus = effectCapabilityStatus,
                    microphoneGranted = microphoneGranted,
                    phoneRhythmMode = phoneRhythmMode,
                    onBeginPhoneOutput = onBeginPhoneOutput,
                    microphonePermissionLauncher = microphonePermissionLauncher,
                    customColorPrefs = customColorPrefs,
                    selectedEffect = selectedEffect,
                    availableEffectPresets = availableEffectPresets,
                    customColors = customColors,
                    addCustomColorDialogVisible = addCustomColorDialogVisible,
                    pendingDeleteCustomColor = pendingDeleteCustomColor,
                    structureSettingsVisible = structureSettingsVisible,
                )
            },
        )
        // The drawer and handle are omitted entirely while the blocking overlay is shown. Without
        // braces, the later else binds to the inner drawerExpanded check, not to this one, so the
        // overlay case renders nothing at all.
        if (!lightBlockingOverlayVisible)
            // The expanded branch stacks the drawer and its handle in one bottom-aligned Box.
            // zIndex 80 places it above the content column, which is composed earlier in the same
            // box.
            if (drawerExpanded.value) {
                // The padding sits after navigationBarsPadding, so the 18dp sides and 4dp bottom
                // are added on top of the navigation bar inset.
                Box(
                    modifier =
                        Modifier.align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .zIndex(80f)
                            .padding(start = 18.dp, end = 18.dp, bottom = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // onTurnOnOff reads powerOn.value at click time, not at composition time, to
                    // choose between restoring and turning off. onSizeChanged is the only writer
                    // of drawerHeightPx. timerActive is simply whether a deadline is set.
                    // onOpenTimer collapses the drawer before showing the sheet, so the two are
                    // never shown together from this path.
                    IosLightBottomDrawer(
                        onTurnOnOff = {
                            if (!powerOn.value) {
                                // The power-on path receives the current brightness, color and
                                // mode holders plus onTurnOnA3Targets, along with the commit job
                                // and scope used for YDP writes.
                                restoreLightPower(
                                    ydpSession = ydpSession,
                                    onTurnOnA3Targets = onTurnOnA3Targets,
                                    localActionStatus = localActionStatus,
                                    lastYdpUserIntent = lastYdpUserIntent,
                                    ydpCommitJob = ydpCommitJob,
                                    powerOn = powerOn,
                                    brightness = brightness,
                                    selectedColor = selectedColor,
                                    ydpCommitScope = ydpCommitScope,
                                    canWrite = canWrite,
                                    onSendCommand = onSendCommand,
                                    context = context,
                                    selectedMode = selectedMode,
                                )
                            } else {
                                // The power-off path also receives the rhythm run token, audio
                                // engine and sample holder, so rhythm state is handed over
                                // together with the off command. It passes a fixed status message.
                                turnLightPowerOff(
                                    rhythmRunToken = rhythmRunToken,
                                    rhythmAudioEngine = rhythmAudioEngine,
                                    ydpSession = ydpSession,
                                    rhythmAudioSample = rhythmAudioSample,
                                    lastYdpUserIntent = lastYdpUserIntent,
                                    ydpCommitJob = ydpCommitJob,
                                    onSendCommand = onSendCommand,
                                    context = context,
                                    canWrite = canWrite,
                                    localActionStatus = localActionStatus,
                                    powerOn = powerOn,
                                    message = "\u5173\u95ed\u706f\u5149",
                                )
                            }
                        },
                        onOpenTimer = {
                            drawerExpanded.value = false
                            timerSheetVisible.value = true
                        },
                        onOpenSettings = onOpenDeviceSettings,
                        modifier = Modifier.onSizeChanged { size ->
                            drawerHeightPx.intValue = size.height
                        },
                        powerOn = powerOn.value,
                        timerActive = timerDeadline != null,
                        lightControlReady = localInteractionReady,
                        accentColor = themeAccentColor,
                    )
                    // Offset 32dp upward, so the handle sits above the drawer's top edge. zIndex 1
                    // keeps it drawn over the drawer within this Box. Tapping it only collapses
                    // the drawer; the measured drawer height is kept.
                    LightDrawerHandle(
                        expanded = true,
                        onToggle = { drawerExpanded.value = false },
                        modifier = Modifier.align(Alignment.TopCenter).offset(y = (-32).dp)
                            .zIndex(1f),
                    )
                }
            } else
                LightDrawerHandle(
                    expanded = false,
                    onToggle = { drawerExpanded.value = true },
                    modifier =
                        Modifier.align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .zIndex(80f)
                            .padding(bottom = 8.dp),
                )
        // The popover reports whether a custom image is set, based only on selectedDeviceImageUri
        // being non-null. Its actions select, cut out or reset the image; the last two close it.
        if (imagePopoverVisible.value)
            IosLightImagePopover(
                hasSelectedImage = selectedDeviceImageUri != null,
                actionStatus = localActionStatus.value,
                onSelectImage = {
                    stagePickerAddress.value = deviceRecord?.address
                    localActionStatus.value =
                        "\u6b63\u5728\u6253\u5f00\u7cfb\u7edf\u76f8\u518c\uff1b\u9009\u62e9\u540e\u5c06\u6821\u9a8c\u56fe\u7247\u5c3a\u5bf8\u548c\u4e3b\u4f53"
                    runCatching {
                            imagePickerLauncher.launch(arrayOf("image/*"))
                        }
                        .onFailure {
                            // On failure, this replaces the in-progress message set just before
                            // the launch. stagePickerAddress keeps the value assigned above.
                            localActionStatus.value =
                                "\u56fe\u7247\u9009\u62e9\u5668\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u76f8\u518c\u6743\u9650"
                        }
                },
                onCutoutSelectedImage = {
                    localActionStatus.value = "\u6b63\u5728\u5904\u7406\u56fe\u7247..."
                    val saved = applyLightDeviceImageCutoutToLocalFile(context, selectedDeviceImageUri)
                    if (saved != null) {
                        // Only a non-null path from the cutout step is saved, as the new avatar
                        // URI string. On null, nothing is saved and the popover stays open with a
                        // failure message.
                        saveStageAvatar(
                            deviceRecord = deviceRecord,
                            onDeviceAvatar = onDeviceAvatar,
                            deviceImagePrefs = deviceImagePrefs,
                            unboundImageRevision = unboundImageRevision,
                            uriString = saved,
                        )
                        // The popover closes only after a successful save, so the user can retry
                        // after a failed cutout without reopening it.
                        imagePopoverVisible.value = false
                        // This success message overwrites the processing message set at the start
                        // of the handler.
                        localActionStatus.value =
                            "\u62a0\u56fe\u5b8c\u6210\uff0c\u5df2\u4fdd\u5b58\u4e3a\u706f\u5149\u63a7\u5236\u9875\u5c55\u793a\u56fe"
                    } else
                        localActionStatus.value =
                            "\u62a0\u56fe\u5931\u8d25\uff0c\u8bf7\u6362\u4e00\u5f20\u4e3b\u4f53\u66f4\u660e\u663e\u7684\u56fe\u7247\u518d\u8bd5"
                },
                onResetSelectedImage = {
                    saveStageAvatar(
                        deviceRecord = deviceRecord,
                        onDeviceAvatar = onDeviceAvatar,
                        deviceImagePrefs = deviceImagePrefs,
                        unboundImageRevision = unboundImageRevision,
                        uriString = null,
                    )
                    imagePopoverVisible.value = false
                    localActionStatus.value = "\u8bbe\u5907\u56fe\u7247\u5df2\u6062\u590d\u9ed8\u8ba4"
                },
                onDismiss = { imagePopoverVisible.value = false },
            )
        // The dialog starts from the currently selected hex color. The suggested name uses the
        // list size plus one, so with 3 saved colors the suffix is 4. After
        // saveSelectedCustomColor returns, the dialog is hidden whatever the outcome.
        if (addCustomColorDialogVisible.value)
            LightCustomColorAddOverlay(
                sourceHex = selectedColor.value,
                initialName = "\u989c\u8272 ${customColors.value.size + 1}",
                onConfirm = { name, hex ->
                    saveSelectedCustomColor(
                        customColorPrefs = customColorPrefs,
                        customColors = customColors,
                        selectedColor = selectedColor,
                        powerOn = powerOn,
                        localActionStatus = localActionStatus,
                        brightness = brightness,
                        ydpSession = ydpSession,
                        ydpCommitScope = ydpCommitScope,
                        canWrite = canWrite,
                        onSendCommand = onSendCommand,
                        context = context,
                        lastYdpUserIntent = lastYdpUserIntent,
                        ydpCommitJob = ydpCommitJob,
                        selectedMode = selectedMode,
                        name = name,
                        hex = hex,
                    )
                    addCustomColorDialogVisible.value = false
                },
                onDismiss = {
                    addCustomColorDialogVisible.value = false
                },
            )
        // Read once into a local so the null check smart-casts, and so onConfirm deletes the id of
        // the item shown even if the state changes before the tap.
        val pendingDeleteColor = pendingDeleteCustomColor.value
        // A non-null pending item alone drives visibility. Both confirm and dismiss clear it back
        // to null, which hides the overlay.
        if (pendingDeleteColor != null)
            // Deletion is done by id. pendingDeleteCustomColor is cleared only after
            // deleteSavedCustomColor returns.
            LightCustomColorDeleteOverlay(
                pendingDeleteColor = pendingDeleteColor,
                onConfirm = {
                    deleteSavedCustomColor(
                        customColorPrefs,
                        customColors,
                        localActionStatus,
                        selectedColor,
                        pendingDeleteColor.id,
                    )
                    pendingDeleteCustomColor.value = null
                },
                onDismiss = { pendingDeleteCustomColor.value = null },
            )
        // Visibility comes from timerSheetVisible, which the drawer's timer action sets to true.
        // Dismiss, cancel and set all set it back to false.
        if (timerSheetVisible.value)
            // Cancel and set both first remove the pending Runnable captured in this instance, so
            // at most one turn-off is queued through this path. Setting a timer records the
            // deadline as elapsedRealtime plus minutes × 60,000ms and posts the Runnable with the
            // same delay. For example, 30 minutes gives an offset of 1,800,000ms.
            LightTimerSheet(
                timerStatus = timerStatus,
                timerDeadline = timerDeadline,
                onDismiss = { timerSheetVisible.value = false },
                onCancelTimer = {
                    pendingTurnOffRunnable?.let { timerHandler.removeCallbacks(it) }
                    onPendingTurnOffRunnableChange(null)
                    onTimerStatusChange("")
                    localActionStatus.value = "\u5df2\u53d6\u6d88\u5b9a\u65f6\u5173\u95ed"
                    timerSheetVisible.value = false
                },
                onSetTimerMinutes = { minutes ->
                    pendingTurnOffRunnable?.let { timerHandler.removeCallbacks(it) }
                    val runnable = Runnable {
                        // Runs on the Handler's looper when the delay expires. The Boolean from
                        // onExecuteTimer selects between the submitted message and the
                        // not-connected message.
                        val sent = onExecuteTimer()
                        // Overwrites whatever status was showing. The user sees the result of the
                        // turn-off attempt even if the screen state changed meanwhile.
                        localActionStatus.value =
                            if (sent) "\u5b9a\u65f6\u5173\u95ed\u8bf7\u6c42\u5df2\u63d0\u4ea4"
                            else "\u5b9a\u65f6\u5173\u95ed\u5df2\u5230\u65f6\uff1b\u672a\u8fde\u63a5\u771f\u5b9e\u8bbe\u5907"
                        // Clears the timer status text once the turn-off has been attempted,
                        // whether or not it was sent.
                        onTimerStatusChange("")
                        // Reports that nothing is pending any more, so a later cancel or set has
                        // no Runnable to remove.
                        onPendingTurnOffRunnableChange(null)
                    }
                    onPendingTurnOffRunnableChange(runnable)
                    onTimerDeadlineChange(
                        SystemClock.elapsedRealtime() + minutes.toLong() * 60_000L
                    )
                    onTimerStatusChange("\u5df2\u8bbe\u7f6e ${minutes} \u5206\u949f\u540e\u5173\u95ed")
                    timerSheetVisible.value = false
                    localActionStatus.value =
                        "\u5df2\u8bbe\u7f6e ${minutes} \u5206\u949f\u540e\u5173\u95ed\uff1b\u5230\u65f6\u4f1a\u63d0\u4ea4\u5173\u706f\u547d\u4ee4"
                    timerHandler.postDelayed(runnable, minutes.toLong() * 60_000L)
                },
            )
    }

}
