package com.belnefen.lightcontrol

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device id sent with sign-in requests. */
internal fun loginDeviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

/** The login screen's "send code": its status text starts with "正在" while the request runs. */
internal suspend fun sendLoginCode(
    authRepository: DefaultAuthRepository,
    context: Context,
    phone: String,
    loginActionStatus: MutableState<String>,
) {
    loginActionStatus.value = "正在发送验证码..."
    val result = withContext(Dispatchers.IO) { authRepository.sendCode(phone, loginDeviceId(context)) }
    loginActionStatus.value = when (result) {
        is ApiResult.Success -> "验证码已发送"
        is ApiResult.Failure -> "发送失败：${apiErrorText(result.error)}"
    }
}

/**
 * The login screen's submit: mode "code" signs in with the SMS code, "password" with the password
 * (passed as code), "forgot" resets the password with the SMS code and signs in. A signed-in
 * session returns to the screen that asked for the login.
 */
internal suspend fun submitLogin(
    authRepository: DefaultAuthRepository,
    context: Context,
    mode: String,
    phone: String,
    code: String,
    newPassword: String,
    loginActionStatus: MutableState<String>,
    authSession: MutableState<AuthSessionSnapshot>,
    pendingLoginReturn: MutableState<AppScreen>,
    currentScreen: MutableState<AppScreen>,
) {
    loginActionStatus.value = "正在登录..."
    val deviceId = loginDeviceId(context)
    val attempt = authRepository.beginLoginAttempt()
    val result = withContext(Dispatchers.IO) {
        when (mode) {
            "password" -> authRepository.loginWithPassword(phone, code, deviceId, attempt)
            "forgot" -> authRepository.resetPassword(phone, code, newPassword, deviceId, attempt)
            else -> authRepository.loginWithCode(phone, code, deviceId, attempt)
        }
    }
    when (result) {
        is ApiResult.Success -> {
            authSession.value = result.value
            loginActionStatus.value = "登录成功"
            currentScreen.value = pendingLoginReturn.value.takeIf { it != AppScreen.Login } ?: AppScreen.Main
        }
        is ApiResult.Failure -> loginActionStatus.value = "登录失败：${apiErrorText(result.error)}"
    }
}
