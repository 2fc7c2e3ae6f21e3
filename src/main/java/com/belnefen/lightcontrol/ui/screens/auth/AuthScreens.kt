/*
 * Builds a phone-number sign-in screen in Compose: a top bar, a header, a guest-mode card and a
 * form card, all inside a scrolling list. LoginScreen only lays these out and passes its callbacks
 * down. The form card keeps the field text, the chosen mode and a resend countdown in remembered
 * state. Input leaves the form only through onSendCode and onLogin, and only after local checks
 * pass. The result comes back as the loginStatus string, which the form watches to start the
 * countdown, clear its own messages and disable its buttons while a request is pending.
 */
package com.belnefen.lightcontrol.ui.screens.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.navigationInk
import kotlinx.coroutines.delay

/**
 * These colours are composable getters, so each read takes the current MaterialTheme values and
 * follows theme changes; they can only be read during composition.
 */
private val authPurple: Color
    @Composable get() = MaterialTheme.colorScheme.primary
private val authInk: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface
private val authMuted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
/**
 * A dark background (luminance below 0.3) gets a more opaque card, 0.9 alpha, than a light one,
 * 0.7. For example, a near-black background at luminance 0.02 takes the 0.9 branch.
 */
private val authCard: Color
    @Composable get() = MaterialTheme.colorScheme.surface.copy(alpha = if (MaterialTheme.colorScheme.background.luminance() < 0.3f) 0.9f else 0.7f)

@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onContinueAsGuest: () -> Unit,
    loginStatus: String,
    onSendCode: (String) -> Unit,
    onLogin: (String, String, String, String) -> Unit
) {
    // safeDrawingPadding keeps content clear of system bars and cutouts, and imePadding shrinks
    // the column while the keyboard is open, so the form stays reachable above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(top = 6.dp)
    ) {
        Box(modifier = Modifier.padding(horizontal = 18.dp)) {
            IosTopBar("登录夭光", onBack)
        }
        // weight(1f) gives the list all the height left below the top bar, so the list scrolls
        // inside that space rather than pushing the bar off screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        modifier = Modifier
                            .size(82.dp)
                            .clip(CircleShape)
                            .background(authCard)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        AuthUserIcon(modifier = Modifier.size(34.dp), color = authPurple)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("登录后同步你的灯组", color = authInk, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                        Text("手机号验证码登录，忘记密码可通过短信重置", color = authMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // The guest card comes before the form, and tapping it calls onContinueAsGuest
            // directly, without any form input.
            item { LoginGuestHintCard(onContinueAsGuest = onContinueAsGuest) }
            // loginStatus is renamed serverStatus here; the form card reads it both as a message
            // and as a busy signal.
            item { LoginFormCard(serverStatus = loginStatus, onSendCode = onSendCode, onLogin = onLogin) }
        }
    }
}

@Composable
private fun AuthTopBar(title: String, onBack: () -> Unit) {
    // The colour is read into a local once, and the back chevron and the title both draw with it.
    val navigationColor = navigationInk
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.93f))
                .semantics { contentDescription = "返回" }
                .clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            // The two strokes meet at 28% of the width and half the height, with their outer ends
            // at 66% of the width near the top and bottom, which draws a left-pointing chevron. In
            // the 22dp canvas each stroke is 2dp wide with rounded ends.
            Canvas(modifier = Modifier.size(22.dp)) {
                val stroke = 2.dp.toPx()
                drawLine(
                    color = navigationColor,
                    start = Offset(size.width * 0.66f, size.height * 0.15f),
                    end = Offset(size.width * 0.28f, size.height * 0.5f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = navigationColor,
                    start = Offset(size.width * 0.28f, size.height * 0.5f),
                    end = Offset(size.width * 0.66f, size.height * 0.85f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
            }
        }
        // The title is centred on the full bar width, not on the space beside the button, so it
        // stays centred whatever the title length.
        Text(
            title,
            modifier = Modifier.align(Alignment.Center),
            color = navigationColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun LoginGuestHintCard(
    onContinueAsGuest: () -> Unit
) {
    // The whole card is the click target, and its semantics description gives screen readers one
    // label for the entire card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onContinueAsGuest)
            .semantics { contentDescription = "游客模式，点击继续体验" },
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = authCard),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.78f))
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("游客模式", color = authInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("未登录也能进入主页控制和创建灯组，在「我的」页登录后再同步。", color = authMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Text("继续体验", color = authPurple, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LoginFormCard(
    serverStatus: String,
    onSendCode: (String) -> Unit,
    onLogin: (String, String, String, String) -> Unit
) {
    // All form state lives here and survives recomposition but not leaving the composition.
    // localCode is shared by the password and SMS-code fields, and loginMode is one of "code",
    // "password" or "forgot".
    var localPhone by remember { mutableStateOf("") }
    var localCode by remember { mutableStateOf("") }
    var loginMode by remember { mutableStateOf("code") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var resendSeconds by remember { mutableStateOf(0) }
    var sendState by remember { mutableStateOf("") }
    var inlineStatus by remember { mutableStateOf("") }
    // This effect reruns only when the status string changes. "验证码已发送" starts the 60-second resend
    // countdown. Any status not starting with "正在" clears the local send and inline messages, so
    // the server's reply replaces them. The same status arriving twice in a row does not restart
    // the countdown.
    LaunchedEffect(serverStatus) {
        if (serverStatus == "验证码已发送") resendSeconds = 60
        if (!serverStatus.startsWith("正在")) {
            sendState = ""
            inlineStatus = ""
        }
    }
    // Keyed on resendSeconds, so each decrement relaunches the effect. This gives one tick per
    // second: 60, 59, and so on down to 0, where the effect does nothing further. Leaving the
    // composition cancels the pending delay.
    LaunchedEffect(resendSeconds) {
        if (resendSeconds > 0) {
            delay(1000)
            resendSeconds -= 1
        }
    }
    // A server status starting with "正在" means a request is still in progress
    val busy = serverStatus.startsWith("正在")
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = authCard),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.78f))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("登录账号", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Switching into code mode clears the field only when coming from password mode,
                // so a typed password is never kept as an SMS code.
                LoginModePill("验证码登录", loginMode == "code", Modifier.weight(1f)) {
                    if (loginMode == "password") localCode = ""
                    loginMode = "code"
                    inlineStatus = "已切换验证码登录"
                }
                LoginModePill("密码登录", loginMode == "password", Modifier.weight(1f)) {
                    loginMode = "password"
                    inlineStatus = "已切换密码登录"
                }
                LoginModePill("忘记密码", loginMode == "forgot", Modifier.weight(1f)) {
                    loginMode = "forgot"
                    // localCode holds the password in password mode and the SMS code otherwise.
                    // Switching to forgot clears it, as does going from password to code; other
                    // switches keep whatever was typed.
                    localCode = ""
                    inlineStatus = "通过短信验证重置密码"
                }
            }
            LoginInputPlaceholder(
                label = "手机号",
                placeholder = "请输入手机号",
                value = localPhone,
                keyboardType = KeyboardType.Phone,
                onValueChange = { localPhone = it.filter { char -> char.isDigit() }.take(11) }
            )
            // A single text field serves both modes. In password mode it masks input and keeps up
            // to 64 characters of any kind. Otherwise it keeps only digits, up to 6.
            LoginInputPlaceholder(
                label = if (loginMode == "password") "登录密码" else "短信验证码",
                placeholder = if (loginMode == "password") "请输入密码" else "请输入验证码",
                value = localCode,
                keyboardType = if (loginMode == "password") KeyboardType.Password else KeyboardType.NumberPassword,
                visualTransformation = if (loginMode == "password") PasswordVisualTransformation() else VisualTransformation.None,
                onValueChange = { value ->
                    localCode = if (loginMode == "password") value.take(64) else value.filter { it.isDigit() }.take(6)
                }
            )
            // The new-password fields exist only in forgot mode, but their text stays in state
            // when the mode changes, and comes back if forgot mode is chosen again.
            if (loginMode == "forgot") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    LoginInputPlaceholder(
                        label = "新密码",
                        placeholder = "至少 8 位",
                        value = newPassword,
                        keyboardType = KeyboardType.Password,
                        visualTransformation = PasswordVisualTransformation(),
                        onValueChange = { value -> newPassword = value.take(64) }
                    )
                    LoginInputPlaceholder(
                        label = "确认新密码",
                        placeholder = "再次输入新密码",
                        value = confirmPassword,
                        keyboardType = KeyboardType.Password,
                        visualTransformation = PasswordVisualTransformation(),
                        onValueChange = { value -> confirmPassword = value.take(64) }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The send-code button is shown in code and forgot modes. In password mode it is
                // not shown, and the login button's weight lets it take the full row width.
                if (loginMode != "password") {
                    // Sending is blocked while a request is pending and for the whole countdown;
                    // during the countdown the label shows the seconds left, such as "42s".
                    val canSendCode = !busy && resendSeconds == 0

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
                            .clickable(enabled = canSendCode) {
                                // The phone must be exactly 11 digits, starting with 1 and then 3
                                // to 9. "12800000000" fails; "13800000000" passes. A failed check
                                // sets only the local sendState and calls nothing.
                                if (!localPhone.matches(Regex("^1[3-9]\\d{9}$"))) {
                                    sendState = "请先输入 11 位中国大陆手机号"
                                } else {
                                    sendState = "正在发送验证码..."
                                    // sendState is set to a "正在" message before the callback. It
                                    // stays until the server status changes to one that does not
                                    // start with "正在".
                                    onSendCode(localPhone.trim())
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(if (resendSeconds > 0) "${resendSeconds}s" else "发送验证码", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The login button is disabled only while busy; every other condition is checked
                // inside the click handler.
                val canLogin = !busy
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Brush.horizontalGradient(colors = listOf(authPurple, MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.tertiary)))
                        .clickable(enabled = canLogin) {
                            // The checks run in a fixed order and stop at the first failure: phone
                            // format, then an empty code or password, then a 6-digit code outside
                            // password mode, then the new-password rules in forgot mode only.
                            if (!localPhone.matches(Regex("^1[3-9]\\d{9}$"))) {
                                inlineStatus = "请先输入 11 位中国大陆手机号"
                            } else if (localCode.isBlank()) {
                                inlineStatus = if (loginMode == "password") "请输入密码" else "请输入验证码"
                            } else if (loginMode != "password" && localCode.length != 6) {
                                inlineStatus = "请输入 6 位短信验证码"
                            } else if (loginMode == "forgot" && (newPassword.trim().length < 8 || newPassword != confirmPassword)) {
                                inlineStatus = "新密码需要 8 位以上，并且两次输入一致"
                            } else {
                                inlineStatus = "正在请求账号服务..."
                                // The arguments are the mode, the trimmed phone, the code or
                                // password as typed, and the trimmed new password. The new
                                // password is passed in every mode.
                                onLogin(loginMode, localPhone.trim(), localCode, newPassword.trim())
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (loginMode == "forgot") "重置并登录" else "登录", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Up to three messages are shown in one line: the local send message, the local inline
            // message and the server status. Blank ones are skipped and the rest are joined with
            // two spaces.
            if (sendState.isNotBlank() || inlineStatus.isNotBlank() || serverStatus.isNotBlank()) {
                Text(listOf(sendState, inlineStatus, serverStatus).filter { it.isNotBlank() }.joinToString("  "), color = authPurple, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun LoginModePill(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The 999dp corner radius is larger than half the 38dp height, so the shape is clamped into a
    // full capsule.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) authPurple else authCard)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Each pill gets a third of the row, so the label is kept to one line without wrapping. A
        // long label is cut off rather than wrapping to a second line.
        Text(
            text,
            softWrap = false,
            maxLines = 1,
            color = if (selected) Color.White else authInk.copy(alpha = 0.72f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun LoginInputPlaceholder(
    label: String,
    placeholder: String,
    value: String,
    keyboardType: KeyboardType,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit
) {
    // singleLine keeps Enter from adding newlines. The padding comes after the border in the
    // modifier chain, so the text is inset 14dp inside the bordered box.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(authPurple),
        textStyle = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(authCard)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
            .semantics { contentDescription = "登录输入框 $label" }
            .padding(horizontal = 14.dp),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows whenever value is blank, including whitespace only. It is
                // drawn under the inner text field in the same box, so the cursor still appears
                // over it.
                if (value.isBlank()) {
                    Text(placeholder, color = Color(0xFFC7C0CD), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                innerTextField()
            }
        }
    )
}

@Composable
private fun AuthUserIcon(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // The head is a stroked circle with a radius of 16% of the smaller side, centred at 38% of
        // the height. In the 34dp icon that is a radius of about 5.4dp, with a stroke of about
        // 3.6dp.
        drawCircle(
            color = color,
            radius = size.minDimension * 0.16f,
            center = Offset(size.width * 0.5f, size.height * 0.38f),
            style = Stroke(width = size.minDimension * 0.105f, cap = StrokeCap.Round)
        )
        // Angles run clockwise from the positive x-axis, so sweeping 130° from 205° passes through
        // 270°, the top of the oval. This draws the curved shoulder line below the head.
        drawArc(
            color = color,
            startAngle = 205f,
            sweepAngle = 130f,
            useCenter = false,
            topLeft = Offset(size.width * 0.22f, size.height * 0.42f),
            size = Size(size.width * 0.56f, size.height * 0.42f),
            style = Stroke(width = size.minDimension * 0.105f, cap = StrokeCap.Round)
        )
    }
}
