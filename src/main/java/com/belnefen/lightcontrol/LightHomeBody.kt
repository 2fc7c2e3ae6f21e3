package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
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
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * This class is a composable lambda that holds every input of the home screen body; invoking it
 * composes a full-size BoxWithConstraints whose content is LightHomeBoxWithConstraintsContent. Plain
 * values such as Booleans, Strings, the nullable deadline and the lists are fixed when the
 * instance is constructed, so a changed value reaches the screen only through a new instance. The
 * MutableState, MutableFloatState, MutableIntState and MutableLongState parameters are passed as
 * the holders themselves, so the content can both read and write them and sees writes made after
 * construction. Every constructor parameter is forwarded under the same name, so a new input has
 * to be added both here and in the call below, or it never reaches the content.
 */
internal class LightHomeBody(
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
) : @Composable () -> Unit {

    // fillMaxSize makes the box take the largest size its parent allows, so when that size is
    // bounded the constraints seen by the content have equal minimum and maximum.
    // The content runs again on each recomposition of this function and always reads this
    // instance's fields, never newer ones. The arguments are named, so their order here does not
    // need to follow the constructor. Callbacks such as onSendCommand, onStartBroadcast and
    // onExecuteTimer are handed through unchanged; this class sends no command, schedules no timer
    // and starts no broadcast itself. The timer handler, the rhythm run token and the audio engine
    // are likewise passed on as the same objects.
    @Composable
    override fun invoke() = BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        content = LightHomeBoxWithConstraintsContent(
            lightBlockingOverlayVisible = lightBlockingOverlayVisible,
            drawerExpanded = drawerExpanded,
            selectedDeviceImageUri = selectedDeviceImageUri,
            deviceRecord = deviceRecord,
            imagePickerLauncher = imagePickerLauncher,
            context = context,
            onDeviceAvatar = onDeviceAvatar,
            deviceImagePrefs = deviceImagePrefs,
            imagePopoverVisible = imagePopoverVisible,
            selectedColor = selectedColor,
            powerOn = powerOn,
            customColorPrefs = customColorPrefs,
            lastYdpUserIntent = lastYdpUserIntent,
            ydpCommitJob = ydpCommitJob,
            ydpSession = ydpSession,
            selectedMode = selectedMode,
            ydpCommitScope = ydpCommitScope,
            canWrite = canWrite,
            onSendCommand = onSendCommand,
            brightness = brightness,
            timerStatus = timerStatus,
            timerDeadline = timerDeadline,
            timerSheetVisible = timerSheetVisible,
            pendingTurnOffRunnable = pendingTurnOffRunnable,
            timerHandler = timerHandler,
            onPendingTurnOffRunnableChange = onPendingTurnOffRunnableChange,
            onTimerStatusChange = onTimerStatusChange,
            onExecuteTimer = onExecuteTimer,
            onTimerDeadlineChange = onTimerDeadlineChange,
            onBack = onBack,
            favoritesVisible = favoritesVisible,
            selectedEffect = selectedEffect,
            availableEffectPresets = availableEffectPresets,
            ydpLiveState = ydpLiveState,
            lightFavoriteStore = lightFavoriteStore,
            speed = speed,
            favoritePrefs = favoritePrefs,
            savedEffectStatus = savedEffectStatus,
            localActionStatus = localActionStatus,
            deviceReady = deviceReady,
            previewDeviceName = previewDeviceName,
            lightControlStatus = lightControlStatus,
            controlColorState = controlColorState,
            activeControlAddress = activeControlAddress,
            selectedLightControlTargets = selectedLightControlTargets,
            onOpenPermissionCheck = onOpenPermissionCheck,
            showBroadcastPanel = showBroadcastPanel,
            broadcastStatus = broadcastStatus,
            themeAccentColor = themeAccentColor,
            onCheckBroadcast = onCheckBroadcast,
            reviewLightPreview = reviewLightPreview,
            isBleReady = isBleReady,
            onStartBroadcast = onStartBroadcast,
            rhythmColors = rhythmColors,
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
            rhythmAudioSample = rhythmAudioSample,
            effectPreviewCapabilityStatus = effectPreviewCapabilityStatus,
            previewEffectPresets = previewEffectPresets,
            previewLightEffectMode = previewLightEffectMode,
            localInteractionReady = localInteractionReady,
            effectCapabilityStatus = effectCapabilityStatus,
            microphoneGranted = microphoneGranted,
            phoneRhythmMode = phoneRhythmMode,
            onBeginPhoneOutput = onBeginPhoneOutput,
            microphonePermissionLauncher = microphonePermissionLauncher,
            customColors = customColors,
            addCustomColorDialogVisible = addCustomColorDialogVisible,
            pendingDeleteCustomColor = pendingDeleteCustomColor,
            structureSettingsVisible = structureSettingsVisible,
            onOpenDeviceSettings = onOpenDeviceSettings,
            onTurnOnA3Targets = onTurnOnA3Targets,
            stagePickerAddress = stagePickerAddress,
            unboundImageRevision = unboundImageRevision,
        ).let { box -> { with(box) { invoke() } } },
    )

}
