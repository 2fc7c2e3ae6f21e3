/*
 * Two composables gate the creative features behind an account-bound authorization held by
 * CreativeFeatureAccess. CreativeFeatureGate calls access.refresh() whenever the feature,
 * access.owner or a retry counter changes. It shows the protected content only after a successful
 * refresh, and only while access.allows(feature) holds. Otherwise it shows a status panel with
 * retry and back buttons. CreativeFeatureUnlockDialog collects a feature password and passes it to
 * access.unlock in a coroutine, receiving errors and completion through callbacks. Both read
 * access.owner and access.loggedIn, and both reset their local state when the owner changes.
 */
package com.belnefen.lightcontrol.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun CreativeFeatureGate(
    access: CreativeFeatureAccess,
    feature: CreativeFeature,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on feature and owner, so switching either resets verified to false at once, before the
    // effect reruns, and the old verification never unlocks content for a new account.
    var verified by remember(feature, access.owner) { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Bumping this counter is the only way to rerun the check while the feature and owner stay the
    // same.
    var retry by remember { mutableIntStateOf(0) }
    // A key change cancels the running check and starts a new one, so the state is cleared first
    // and an old error message does not linger.
    LaunchedEffect(feature, access.owner, retry) {
        verified = false
        checking = true
        message = ""
        try {
            access.refresh()
            verified = true
        } catch (e: CancellationException) {
            // The check was restarted or left; there is nothing to report.
        } catch (e: Exception) {
            // An empty or null message leaves the field empty, which makes the panel fall back to
            // the default unavailable text below.
            message = e.message.orEmpty()
        } finally {
            checking = false
        }
    }
    // Both conditions are needed: verified records a finished refresh, and allows is read again on
    // each recomposition, so content shows only while it returns true.
    if (verified && access.allows(feature)) {
        content()
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(feature.title, style = MaterialTheme.typography.headlineSmall)
            if (checking) {
                CircularProgressIndicator()
                Text("正在验证功能权限")
            } else {
                Text(
                    message.ifEmpty {
                        "该功能当前不可用。已保存的节目仍会保留。请在百宝箱长按标题开启，或联系管理员授权。"
                    },
                )
            }
            // Retry is disabled while a check runs or when no account is logged in.
            Button(
                onClick = { retry += 1 },
                enabled = !checking && access.loggedIn,
            ) { Text("重新检查") }
            TextButton(onClick = onBack) { Text("返回百宝箱") }
        }
    }
}

@Composable
fun CreativeFeatureUnlockDialog(
    access: CreativeFeatureAccess,
    onDismiss: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Also runs on first composition; clearing here means a typed password or error is not carried
    // over to a different account.
    LaunchedEffect(access.owner) {
        password = ""
        message = ""
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("开启创作功能") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("输入独立功能密码，为当前账号开启创作工具。授权绑定账号，下次登录可继续使用；管理员可关闭或撤销。")
                // Without a login there is no field, so canSubmit stays false and the confirm
                // button is disabled.
                if (access.loggedIn) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text("功能密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                        ),
                    )
                } else {
                    Text("请先在“我的”登录账号，再长按百宝箱标题开启。")
                }
                if (message.isNotEmpty()) Text(message)
            }
        },
        confirmButton = {
            val canSubmit = access.loggedIn && password.isNotEmpty() && !busy
            TextButton(
                enabled = canSubmit,
                onClick = {
                    val submitted = password
                    password = ""
                    busy = true
                    message = ""
                    scope.launch {
                        // The password is copied and the field cleared before launching, and busy
                        // locks the field and button until onFinished resets it.
                        access.unlock(
                            password = submitted,
                            onError = { message = it },
                            onFinished = { busy = false },
                        )
                    }
                },
            ) { Text(if (busy) "正在开启" else "开启") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
    )
}
