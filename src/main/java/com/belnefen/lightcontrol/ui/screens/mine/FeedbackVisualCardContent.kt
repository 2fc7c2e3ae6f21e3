/*
 * Renders the body of a feedback form in Compose: a category grid, three length-capped text
 * fields, a screenshot attachment panel, a status line and a submit button. Every visible value
 * lives in a MutableState passed in by the caller, so the card only reads and writes these holders
 * and keeps no state of its own. The shared status text also serves as a busy flag: while it
 * starts with the submitting prefix, picking is ignored and the button label changes. Submitting
 * sends the trimmed fields and the attachment's data URL and file name to onSubmitFeedback, and
 * its callback clears the form only if the owner pair is still current.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.muted

/**
 * Holds the owner pair captured at construction, so the submit callback can compare it with
 * currentOwnerState later, after the account may have changed.
 */
internal data class FeedbackVisualCardContent(
    private val draftState: MutableState<String>,
    private val submitStatusState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val screenshotNoteState: MutableState<String>,
    private val themeAccentColor: Color,
    private val preview: Boolean,
    private val imageBusyState: MutableState<Boolean>,
    private val pickerOwnerState: MutableState<Pair<String, String>>,
    private val owner: Pair<String, String>,
    private val screenshotPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val selectedAttachmentState: MutableState<FeedbackAttachment?>,
    private val canSubmit: Boolean,
    private val selectedCategoryState: MutableState<String>,
    private val onSubmitFeedback: (String, String, String, String?, String?, String, String, (String) -> Unit) -> Unit,
    private val currentOwnerState: State<Pair<String, String>>,
    private val context: Context,
    private val accountKey: String,
    private val draftScope: String,
    private val submittedFeedbackState: MutableState<FeedbackDraftState?>,
    private val categories: List<String>,
) {
    @Composable
    fun content(columnScope: ColumnScope) = with(columnScope) {
        Text("问题类型", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        BoxWithConstraints {
            FeedbackCategoryGrid(categories, themeAccentColor, selectedCategoryState, submitStatusState)
        }
        Text("问题描述", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        FeedbackTextField(
            value = draftState.value,
            onValueChange = { value ->
                draftState.value = value.take(240)
                submitStatusState.value = ""
            },
            placeholder = "请填写问题现象、复现步骤或建议内容，至少 6 个字。",
            minHeight = 124.dp,
            multiline = true
        )
        Text("联系方式", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        FeedbackTextField(
            value = contactState.value,
            onValueChange = { value ->
                contactState.value = value.take(80)
                submitStatusState.value = ""
            },
            placeholder = "可填写手机 / 微信 / 邮箱，方便客服回访。",
        )
        Text("截图说明", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        FeedbackTextField(
            value = screenshotNoteState.value,
            onValueChange = { value ->
                screenshotNoteState.value = value.take(160)
                submitStatusState.value = ""
            },
            placeholder = "可描述截图里的异常画面或操作步骤。",
            minHeight = 82.dp,
            multiline = true
        )
        FeedbackAttachmentPanel(
            attachment = selectedAttachmentState.value,
            themeAccentColor = themeAccentColor,
            onPick = {
                // Picking is blocked in preview, while an image is processed or while submitting
                if (!preview && !imageBusyState.value && !submitStatusState.value.startsWith("正在提交")) {
                    // The owner is written before launch, so the state already names this owner
                    // when the picker returns.
                    pickerOwnerState.value = owner
                    // The MIME filter limits the system picker to images of any subtype.
                    screenshotPicker.launch(arrayOf("image/*"))
                }
            },
            onRemove = {
                selectedAttachmentState.value = null
                submitStatusState.value = "已移除反馈截图。"
            }
        )
        // Success and removal notices use this same slot, so they also appear in the error color.
        if (submitStatusState.value.isNotBlank()) {
            Text(submitStatusState.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        if (preview) {
            Text("布局预览，提交与图片选择不可用。", color = muted, fontSize = 12.sp)
        }
        Text(
            "提交后会保存问题说明和截图备注，客服处理时可据此回访。",
            color = muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The label follows the status text, so it changes only while the caller keeps a
        // submitting message in that state.
        FeedbackPrimaryButton(
            label = if (submitStatusState.value.startsWith("正在提交")) "提交中…" else "提交反馈",
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
            onClick = {
                if (preview) return@FeedbackPrimaryButton
                if (!canSubmit) {
                    submitStatusState.value = "请填写问题描述并等待截图处理完成。"
                    return@FeedbackPrimaryButton
                }
                submitStatusState.value = ""
                onSubmitFeedback(
                    selectedCategoryState.value,
                    draftState.value.trim(),
                    contactState.value.trim(),
                    selectedAttachmentState.value?.dataURL,
                    selectedAttachmentState.value?.fileName,
                    screenshotNoteState.value.trim(),
                    accountKey
                ) { result ->
                    // Only reset the form if the account has not changed meanwhile
                    if (currentOwnerState.value == owner) {
                        // If the account switched mid-submit, the new owner's form, draft and
                        // record stay untouched.
                        draftState.value = ""
                        contactState.value = ""
                        screenshotNoteState.value = ""
                        // An empty string resets the category to no selection.
                        selectedCategoryState.value = ""
                        selectedAttachmentState.value = null
                        submitStatusState.value = "反馈已提交，提交记录已更新。"
                        // The saved draft for this scope is removed, so the cleared form is not
                        // restored from storage later.
                        clearFeedbackDraft(context, draftScope)
                        submittedFeedbackState.value = FeedbackDraftState(result)
                    }
                }
            }
        )
    }
}
