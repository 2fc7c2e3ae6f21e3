/*
 * Draws the help contact page, or the feedback form together with its state. A picked screenshot
 * is read on a worker thread into a data URL and posted back through mainHandler. Submission opens
 * an account action, sends the form on another worker thread and posts the result back the same
 * way. The form's texts and category are saved across recreation, while the status, attachment and
 * busy flag start fresh.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.support.SupportRepository
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.ui.screens.mine.FeedbackAttachment
import com.belnefen.lightcontrol.ui.screens.mine.FeedbackContactHome
import com.belnefen.lightcontrol.ui.screens.mine.FeedbackDraftState
import com.belnefen.lightcontrol.ui.screens.mine.FeedbackPage
import com.belnefen.lightcontrol.ui.screens.mine.FeedbackScreenItemContent
import kotlin.concurrent.thread
import org.json.JSONObject

/** The problem types of the feedback form; the first is the form's preset. */
private val feedbackCategories = listOf("功能建议", "连接问题", "灯效异常", "账号问题", "其他")

/**
 * The HelpCenter (contact page) and Feedback screens as the root shows them. The form needs a
 * description of at least 6 characters and no screenshot still being read; it is sent with the
 * account's session to the support service, and a guest is asked to sign in.
 */
@Composable
internal fun FeedbackRouteContent(
    screen: AppScreen,
    authSession: MutableState<AuthSessionSnapshot>,
    authRepository: DefaultAuthRepository,
    supportRepository: SupportRepository,
    mainHandler: Handler,
    currentScreen: MutableState<AppScreen>,
    feedbackReturnScreen: MutableState<AppScreen>,
    navigateBack: () -> Unit,
) {
    // The contact page needs none of the form state. It sets the feedback return screen before
    // navigating, then returns early, so that state is never created for it.
    if (screen == AppScreen.HelpCenter) {
        FeedbackContactHome(onBack = navigateBack, onFeedback = {
            feedbackReturnScreen.value = AppScreen.HelpCenter
            currentScreen.value = AppScreen.Feedback
        })
        return
    }
    val context = LocalContext.current
    val draft = rememberSaveable { mutableStateOf("") }
    // Plain remember: the status, busy flag, attachment and submitted result are lost on
    // recreation, unlike the texts and category.
    val submitStatus = remember { mutableStateOf("") }
    val contact = rememberSaveable { mutableStateOf("") }
    val screenshotNote = rememberSaveable { mutableStateOf("") }
    val imageBusy = remember { mutableStateOf(false) }
    val selectedAttachment = remember { mutableStateOf<FeedbackAttachment?>(null) }
    val selectedCategory = rememberSaveable { mutableStateOf(FeedbackDraftState().problemType) }
    val submitted = remember { mutableStateOf<FeedbackDraftState?>(null) }
    // The owner pair is the user id and the masked phone, with empty strings for a guest. It
    // changes whenever the session changes account.
    val owner = authSession.value.userId.orEmpty() to authSession.value.phoneMasked.orEmpty()
    val pickerOwner = remember { mutableStateOf(owner) }
    val currentOwner = rememberUpdatedState(owner)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || pickerOwner.value != currentOwner.value) return@rememberLauncherForActivityResult
        imageBusy.value = true
        // The file is read off the main thread. Every state write is posted back through
        // mainHandler.
        thread(name = "feedback-screenshot") {
            val resolver = context.contentResolver
            // When the resolver cannot report a type, "image/png" is assumed.
            val mime = resolver.getType(uri) ?: "image/png"
            // Any failure becomes null and shows "截图读取失败"; this includes a null stream, where !!
            // throws inside runCatching.
            val bytes = runCatching { resolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
            mainHandler.post {
                imageBusy.value = false
                if (bytes == null) {
                    submitStatus.value = "截图读取失败"
                } else {
                    // For example, a last segment "primary:Pictures/a.png" gives "a.png"; a uri
                    // with no path gives "screenshot".
                    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "screenshot"
                    // NO_WRAP keeps the Base64 on one line, giving for example
                    // "data:image/png;base64,iVBOR…".
                    val dataUrl = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                    selectedAttachment.value = FeedbackAttachment(name, mime, dataUrl, "")
                }
            }
        }
    }
    // For example, "  abc  " trims to 3 characters and cannot be sent. A read in progress, or a
    // submission already running, also blocks sending.
    val canSubmit = draft.value.trim().length >= 6 && selectedCategory.value.isNotBlank() && !imageBusy.value &&
        !submitStatus.value.startsWith("正在提交")
    // toArgb gives a signed Int. The mask keeps the low 32 bits, so opaque white (-1) becomes
    // 4294967295 rather than -1.
    val accent = MaterialTheme.colorScheme.primary.toArgb().toLong() and 0xFFFFFFFFL
    FeedbackPage("意见反馈", onBack = navigateBack) {
        item {
            // The call returns the content, which is invoked here with this item's scope.
            FeedbackScreenItemContent(
                draft, submitStatus, contact, screenshotNote, accent, false, imageBusy, pickerOwner, owner, picker,
                selectedAttachment, canSubmit, selectedCategory,
                { type, text, contactText, dataUrl, name, note, _, done ->
                    val action = authRepository.beginAccountAction()
                    // With no account action there is no token, so a guest gets the sign-in prompt
                    // and nothing is sent.
                    if (action == null) {
                        submitStatus.value = "请先登录后提交反馈"
                    } else {
                        submitStatus.value = "正在提交反馈…"
                        // The mime type is taken from the data URL, for example
                        // "data:image/jpeg;base64,…" gives "image/jpeg".
                        val mime = dataUrl.substringAfter("data:", "").substringBefore(';')
                        // The request blocks, so it runs on its own thread. The result is handled
                        // on the main thread through mainHandler.
                        thread(name = "feedback-submit") {
                            val result = supportRepository.submitFeedback(
                                type, text, contactText, note, name, mime, dataUrl, action.token, action.session.userId.orEmpty(),
                            )
                            mainHandler.post {
                                // On success, the id is read from the response's data object, or
                                // an empty string when absent, and passed to done. On failure, the
                                // status shows the error text.
                                when (result) {
                                    is ApiResult.Success -> done(JSONObject(result.value).optJSONObject("data")?.optString("id").orEmpty())
                                    is ApiResult.Failure -> submitStatus.value = "反馈提交失败：${apiErrorText(result.error)}"
                                }
                            }
                        }
                    }
                },
                currentOwner, context, owner.first, "feedback:${owner.first}", submitted, feedbackCategories,
            )(this)
        }
    }
}
