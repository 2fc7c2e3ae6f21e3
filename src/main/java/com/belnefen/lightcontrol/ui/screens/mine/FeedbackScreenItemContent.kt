/*
 * Bundles the feedback form's state holders, settings and callbacks so the form can be drawn later
 * as one list item. Calling the instance draws a FeedbackVisualCard with FeedbackVisualContent
 * inside and hands every stored value to it unchanged. The MutableState and State holders are
 * shared by reference with whoever built this object. Plain values such as canSubmit, preview and
 * accountKey stay fixed for the life of the instance.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// List item of the feedback screen that shows the feedback form inside a visual card.
internal class FeedbackScreenItemContent(
    private val draftState: MutableState<String>,
    private val submitStatusState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val screenshotNoteState: MutableState<String>,
    private val themeAccentColor: Long,
    private val preview: Boolean,
    private val imageBusyState: MutableState<Boolean>,
    private val pickerOwnerState: MutableState<Pair<String, String>>,
    private val owner: Pair<String, String>,
    private val screenshotPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val selectedAttachmentState: MutableState<FeedbackAttachment?>,
    private val canSubmit: Boolean,
    private val selectedCategoryState: MutableState<String>,
    private val onSubmitFeedback: (String, String, String, String, String, String, String, (String) -> Unit) -> Unit,
    private val currentOwnerState: State<Pair<String, String>>,
    private val context: Context,
    private val accountKey: String,
    private val draftScope: String,
    private val submittedFeedbackState: MutableState<FeedbackDraftState?>,
    private val categories: List<String>,
) {
    /**
     * Because this is an invoke operator, an instance is called like a function, for example
     * content(scope), from inside a lazy list item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FeedbackVisualCard {
            // Arguments are passed by name, so reordering FeedbackVisualContent's parameters
            // cannot silently swap same-typed values such as the five MutableState<String>
            // holders. Any write the content makes to a holder lands in the caller's own holder.
            FeedbackVisualContent(
                draftState = draftState,
                submitStatusState = submitStatusState,
                contactState = contactState,
                screenshotNoteState = screenshotNoteState,
                themeAccentColor = themeAccentColor,
                preview = preview,
                imageBusyState = imageBusyState,
                pickerOwnerState = pickerOwnerState,
                owner = owner,
                screenshotPicker = screenshotPicker,
                selectedAttachmentState = selectedAttachmentState,
                canSubmit = canSubmit,
                selectedCategoryState = selectedCategoryState,
                onSubmitFeedback = onSubmitFeedback,
                currentOwnerState = currentOwnerState,
                context = context,
                accountKey = accountKey,
                draftScope = draftScope,
                submittedFeedbackState = submittedFeedbackState,
                categories = categories,
            )
        }
    }
}
