/*
 * Draws the Settings and AccountManagement screens and runs the password save behind them. Both
 * screens sit in SettingsColumn and report taps through callbacks, so all account state is held by
 * the caller. saveAccountPassword refuses while a save is running, then does the work on a
 * background thread and posts the result back through a handler. On success it replaces the
 * session and bumps passwordSavedRevision. The account screen keys its password fields on that
 * revision, so the bump empties them. Account deletion goes through ConfirmationDialog before
 * onDelete runs.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.permissions.NotificationPermissionStatus
import com.belnefen.lightcontrol.ui.screens.mine.MineCapsuleButton
import com.belnefen.lightcontrol.ui.screens.mine.MineProtectedScreen
import com.belnefen.lightcontrol.ui.screens.mine.MineTopBar
import com.belnefen.lightcontrol.ui.screens.settings.AccountActionGlyphR270
import com.belnefen.lightcontrol.updates.AppUpdateRow
import kotlin.concurrent.thread

/**
 * Scroll is applied before the 18dp padding, so the padding lies inside the scrolled content and
 * the top bar scrolls away with the rest.
 */
@Composable
internal fun SettingsColumn(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        MineTopBar(title, onBack)
        content()
    }
}

/** The Settings screen: the notification permission, cache clearing, account management, the addresses and the manual update check. */
@Composable
internal fun SettingsScreen(
    notificationStatus: NotificationPermissionStatus,
    cacheMessage: String,
    onNotifications: () -> Unit,
    onClearCache: () -> Unit,
    onAccount: () -> Unit,
    onAddresses: () -> Unit,
    onBack: () -> Unit,
) = SettingsColumn("设置", onBack) {
    GlassCard {
        // As an expression this when must cover every status, so any new status needs its own
        // label here.
        val notifications = when (notificationStatus) {
            NotificationPermissionStatus.GRANTED -> "已开启"
            NotificationPermissionStatus.NOT_REQUIRED -> "无需授权"
            NotificationPermissionStatus.MISSING_POST_NOTIFICATIONS -> "未开启"
        }
        ServiceRow({ MineLineIcon(MineIcon.Bell, Modifier.size(22.dp), yaoPurple) }, "通知权限", notifications, onNotifications)
        ServiceRow({ MineLineIcon(MineIcon.DocumentStack, Modifier.size(22.dp), yaoPurple) }, "清理缓存", cacheMessage, onClearCache)
        // These two rows pass no value text, only a click.
        ServiceRow({ MineLineIcon(MineIcon.User, Modifier.size(22.dp), yaoPurple) }, "账号管理", onClick = onAccount)
        ServiceRow({ MineLineIcon(MineIcon.Home, Modifier.size(22.dp), yaoPurple) }, "收货地址", onClick = onAddresses)
    }
    // The update row sits outside the card, below it.
    AppUpdateRow()
}

/**
 * The AccountManagement screen: set or change the password, log out, and delete the account after
 * a confirmation. Signed out, it leads to the login.
 */
@Composable
internal fun AccountManagementScreen(
    session: AuthSessionSnapshot,
    busy: Boolean,
    passwordStatus: String,
    deleteStatus: String,
    passwordSavedRevision: Int,
    onSavePassword: (String, String) -> Unit,
    onLogout: () -> Unit,
    onDelete: () -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // Signed out, the function returns before any field state is remembered, so nothing of the
    // form exists in that case.
    if (!session.isLoggedIn) {
        MineProtectedScreen("账号管理", "登录后可设置密码、退出登录或注销账号。", "登录 / 注册", onLogin, onBack)
        return
    }
    // A saved password clears the fields.
    val oldPassword = remember(passwordSavedRevision) { mutableStateOf("") }
    // Both fields are keyed by the revision, so each successful save starts them again from "".
    val newPassword = remember(passwordSavedRevision) { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    SettingsColumn("账号管理", onBack) {
        GlassCard {
            // hasPassword picks the title and whether the old-password field appears. Without a
            // password, oldPassword stays "" and is passed as such.
            Text(if (session.hasPassword) "修改密码" else "设置密码", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (session.hasPassword) {
                OutlinedTextField(
                    oldPassword.value, { oldPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("原密码") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true,
                )
            }
            OutlinedTextField(
                newPassword.value, { newPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("新密码（至少 8 位）") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            // The save button is disabled while an account action is busy. The two rows below stay
            // tappable but ignore taps in that state.
            MineCapsuleButton("保存密码", enabled = !busy) { onSavePassword(oldPassword.value, newPassword.value) }
            if (passwordStatus.isNotEmpty()) Text(passwordStatus, color = muted, fontSize = 13.sp)
        }
        GlassCard {
            ServiceRow({ AccountActionLineIcon(AccountActionGlyphR270.Logout, Modifier.size(22.dp), yaoPurple) }, "退出登录") {
                if (!busy) onLogout()
            }
            ServiceRow({ AccountActionLineIcon(AccountActionGlyphR270.Trash, Modifier.size(22.dp), Color(0xFFE5484D)) }, "注销账号") {
                // Deletion only opens the dialog; onDelete runs from the dialog's confirm button.
                if (!busy) confirmDelete.value = true
            }
            if (deleteStatus.isNotEmpty()) Text(deleteStatus, color = muted, fontSize = 13.sp)
        }
    }
    // The dialog is composed outside the column, so it overlays the whole screen.
    if (confirmDelete.value) {
        ConfirmationDialog("注销账号", "注销后账号及其数据将被删除，且无法恢复。", "确认注销", onDelete) { confirmDelete.value = false }
    }
}

/** A confirmation before a deletion: confirming closes it and runs [onConfirm]; cancel or outside closes it. */
@Composable
internal fun ConfirmationDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirm calls onDismiss before onConfirm, so the caller's flag is already false when the
    // confirmed action starts.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Sets the signed-in account's password (one without a password) or changes it with the old one,
 * off the main thread; the refusal or the result comes back in the status. A saved password bumps
 * the revision and the session follows the account's answer.
 */
internal fun saveAccountPassword(
    authRepository: DefaultAuthRepository,
    context: Context,
    oldPassword: String,
    newPassword: String,
    accountActionBusy: MutableState<Boolean>,
    passwordStatus: MutableState<String>,
    passwordSavedRevision: MutableIntState,
    authSession: MutableState<AuthSessionSnapshot>,
    handler: Handler,
) {
    // A second tap during a save returns here without touching the status.
    if (accountActionBusy.value) return
    // With no action to begin, the user is told to sign in, and busy is never set.
    val action = authRepository.beginAccountAction() ?: run { passwordStatus.value = "请先登录"; return }
    // Busy is set on the calling thread before the worker starts, so calls that arrive before the
    // worker finishes stop at the first check.
    accountActionBusy.value = true
    passwordStatus.value = "正在保存密码"
    thread(name = "BelnefenPasswordSave") {
        // The repository call and the device id lookup both run on the worker thread.
        val result = authRepository.savePassword(action, oldPassword, newPassword, loginDeviceId(context))
        // All state writes go back through the handler. Busy is cleared first on both outcomes, so
        // a failure leaves the button usable again.
        handler.post {
            accountActionBusy.value = false
            when (result) {
                is ApiResult.Failure -> passwordStatus.value = "保存失败：${apiErrorText(result.error)}"
                is ApiResult.Success -> {
                    // The session takes the account's returned snapshot before the revision bump
                    // empties the form fields.
                    authSession.value = result.value
                    passwordSavedRevision.intValue++
                    passwordStatus.value = "密码已保存"
                }
            }
        }
    }
}
