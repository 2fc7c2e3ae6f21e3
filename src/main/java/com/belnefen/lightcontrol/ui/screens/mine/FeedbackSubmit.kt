package com.belnefen.lightcontrol.ui.screens.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The feedback form's submit, as FeedbackSubmitAction runs it: nothing in preview, a notice while
 * the form can't be sent, else the trimmed fields go to onSubmitFeedback. Its answer clears the
 * form and the stored draft of draftScope, but only while the account is still the one that sent it.
 */
internal fun submitFeedback(
    preview: Boolean,
    canSubmit: Boolean,
    onSubmitFeedback: (String, String, String, String?, String, String, String?, (String?) -> Unit) -> Unit,
    draft: MutableState<String>,
    contact: MutableState<String>,
    submitStatus: MutableState<String>,
    selectedAttachment: MutableState<FeedbackAttachment?>,
    selectedCategory: MutableState<String>,
    screenshotNote: MutableState<String?>,
    owner: Pair<String, String>,
    context: Context,
    accountKey: String,
    draftScope: String,
    currentOwner: State<Pair<String, String>>,
    submittedFeedback: MutableState<FeedbackDraftState>,
) {
    if (preview) return
    if (!canSubmit) {
        submitStatus.value = "请填写问题描述并等待截图处理完成。"
        return
    }
    submitStatus.value = ""
    onSubmitFeedback(
        selectedCategory.value,
        draft.value.trim(),
        contact.value.trim(),
        selectedAttachment.value?.dataURL,
        selectedAttachment.value?.fileName.orEmpty(),
        screenshotNote.value.orEmpty().trim(),
        accountKey,
    ) { result ->
        if (currentOwner.value == owner) {
            draft.value = ""
            contact.value = ""
            screenshotNote.value = ""
            selectedCategory.value = ""
            selectedAttachment.value = null
            submitStatus.value = "反馈已提交，提交记录已更新。"
            clearFeedbackDraft(context, draftScope)
            submittedFeedback.value = FeedbackDraftState(result.orEmpty())
        }
    }
}
