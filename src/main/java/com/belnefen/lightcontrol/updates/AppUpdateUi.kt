/*
 * Shows the app's update UI from one shared controller state flow. AppUpdateRow is a
 * settings-style row that starts a check when tapped and labels itself by the current phase.
 * AppUpdateHost shows a dialog for each phase, but only while the activity is resumed and the
 * state is visible and not Idle. Installing first makes sure the app may install packages, through
 * the system settings screen if needed. Only then does it ask the controller to prepare the APK
 * and hand it to the system installer, reporting each outcome back to the controller as a message.
 */
package com.belnefen.lightcontrol.updates

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun AppUpdateRow() {
  val updates = AppUpdates.get(LocalContext.current)
  val state by updates.controller.state.collectAsState()
  Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)) {
    TextButton({ updates.controller.check(true) }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
      Text(
        when (state.phase) {
          UpdatePhase.Checking -> "正在检查更新…"
          UpdatePhase.Downloading, UpdatePhase.Verifying -> "正在准备新版本…"
          UpdatePhase.Ready, UpdatePhase.Available -> "发现新版本"
          else -> "应用更新 · ${updates.installedVersion}"
        },
        Modifier.weight(1f),
        fontWeight = FontWeight.SemiBold,
      )
      Text("›", style = MaterialTheme.typography.titleLarge)
    }
  }
}

@Composable
fun AppUpdateHost() {
  val context = LocalContext.current
  val updates = remember { AppUpdates.get(context) }
  val controller = updates.controller
  val state by controller.state.collectAsState()
  val lifecycleOwner = LocalLifecycleOwner.current
  // This is seeded from the lifecycle's current state, so the dialog is already hidden if the host
  // first composes while paused, before any lifecycle event arrives.
  var foreground by remember {
    mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
  }
  val scope = rememberCoroutineScope()
  // Keyed on the owner, so a new owner gets its own observer; onDispose removes the observer so it
  // does not outlive the composition.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, _ ->
      foreground = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }

  // The result code is ignored; the permission is read again on return and turned into a message,
  // so the user taps install again to continue.
  val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    val message = if (context.packageManager.canRequestPackageInstalls()) {
      "已允许安装更新，点击安装更新继续。"
    } else {
      "尚未允许安装更新。你可以稍后安装，或再次打开系统授权页面。"
    }
    controller.installationMessage(message)
  }
  // The installer's result is not inspected; any return only posts a hint that install can be
  // retried.
  val installerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    controller.installationMessage("已返回应用。如未完成安装，可再次点击安装更新。")
  }

  // Permission comes first and returns early, so prepareInstallation runs only once the app may
  // request package installs.
  fun installUpdate() {
    if (!context.packageManager.canRequestPackageInstalls()) {
      // The catch covers a device where no activity handles the settings intent.
      try {
        permissionLauncher.launch(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
          ),
        )
      } catch (_: Exception) {
        controller.installationMessage("无法打开系统安装授权，请在系统设置中允许此应用安装更新。")
      }
      return
    }
    scope.launch {
      // The installer is launched through installerLauncher so that returning from it reaches the
      // callback above.
      val result = controller.prepareInstallation(lifecycleOwner.lifecycle)
      result.onSuccess { apk ->
        val launched = AppUpdates.launchInstaller(context, apk) { intent ->
          installerLauncher.launch(intent)
        }
        // When the installer cannot be launched, the verified APK is passed along as
        // fallbackPackage with the message.
        if (!launched) controller.installationMessage(
          "未能启动系统安装界面，已保留安装包校验结果。",
          fallbackPackage = apk,
        )
      }
    }
  }

  // The launchers and the observer are set up above this return, so they stay registered while the
  // dialog is hidden, for example while the user is in system settings.
  if (!foreground || !state.visible || state.phase == UpdatePhase.Idle) return
  val release = state.release
  AlertDialog(
    onDismissRequest = controller::dismiss,
    title = {
      Text(
        when (state.phase) {
          UpdatePhase.Available -> "发现应用新版本"
          UpdatePhase.Downloading -> "正在下载应用更新"
          UpdatePhase.Verifying -> "正在校验安装包"
          UpdatePhase.Ready -> "更新已下载"
          UpdatePhase.Latest -> "已是最新版本"
          UpdatePhase.Failed -> "应用更新未完成"
          UpdatePhase.Checking -> "正在检查应用更新"
          else -> "应用更新"
        },
      )
    },
    text = {
      Column(
        Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        if (release != null) {
          // Bytes are shown in MiB with one decimal: 15_728_640 bytes gives "15.0 MB". Locale.ROOT
          // keeps the decimal point the same in every locale.
          Text("${release.versionName} · ${"%.1f".format(Locale.ROOT, release.sizeBytes / 1_048_576.0)} MB")
          release.releaseNotes.forEach { Text("• $it") }
        }
        when (state.phase) {
          UpdatePhase.Checking, UpdatePhase.Verifying -> LinearProgressIndicator(Modifier.fillMaxWidth())
          UpdatePhase.Latest -> Text("当前版本 ${updates.installedVersion}")
          UpdatePhase.Downloading -> {
            // For example, 5_242_880 of 10_485_760 bytes gives 0.5 and "50%". With no release the
            // divisor is 1, so any download of at least one byte clamps to 1.
            val progress = (state.downloaded.toFloat() / (release?.sizeBytes ?: 1L).toFloat()).coerceIn(0f, 1f)
            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            Text("${(progress * 100).toInt()}% · 下载完成后将校验安装包")
          }
          UpdatePhase.Ready -> Text("将通过系统安装器更新应用，原有数据保留。是否安装由你确认。")
          else -> Unit
        }
        if (state.message.isNotBlank()) Text(state.message)
      }
    },
    confirmButton = {
      when (state.phase) {
        UpdatePhase.Available -> TextButton({ controller.confirmAvailableAction() }) { Text("下载并校验") }
        UpdatePhase.Ready -> TextButton(::installUpdate) { Text("安装更新") }
        UpdatePhase.Latest -> TextButton(controller::acknowledgeLatest) { Text("完成") }
        UpdatePhase.Failed -> TextButton(controller::retry) { Text("重试") }
        else -> Unit
      }
    },
    dismissButton = {
      if (state.phase != UpdatePhase.Latest) {
        TextButton(controller::dismiss) {
          Text(if (state.phase == UpdatePhase.Checking) "后台检查" else "稍后")
        }
      }
    },
  )
}
