/*
 * Packages a feedback submission as a function object that takes no arguments. Construction
 * captures the submit callback, the form's mutable states and the owner and account values. Each
 * call then forwards all of them to submitFeedback.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Pair

/**
 * The plain values are fixed when the instance is built, while the MutableState fields are read
 * and written at call time. Because currentOwner is a State, its latest value is seen when invoke
 * runs, whereas owner stays as captured.
 */
private class FeedbackSubmitAction(
    private val preview: Boolean,
    private val canSubmit: Boolean,
    private val onSubmitFeedback: (
        String,
        String,
        String,
        String?,
        String,
        String,
        String?,
        (String?) -> Unit
    ) -> Unit,
    private val draft: MutableState<String>,
    private val contact: MutableState<String>,
    private val submitStatus: MutableState<String>,
    private val selectedAttachment: MutableState<FeedbackAttachment?>,
    private val selectedCategory: MutableState<String>,
    private val screenshotNote: MutableState<String?>,
    private val owner: Pair<String, String>,
    private val context: Context,
    private val accountKey: String,
    private val draftScope: String,
    private val currentOwner: State<Pair<String, String>>,
    private val submittedFeedback: MutableState<FeedbackDraftState>
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed wherever a plain click callback is
     * expected.
     */
    override fun invoke() {
        // Named arguments keep the many same-typed String and state parameters from being swapped
        // by position.
        submitFeedback(
            preview = preview,
            canSubmit = canSubmit,
            onSubmitFeedback = onSubmitFeedback,
            draft = draft,
            contact = contact,
            submitStatus = submitStatus,
            selectedAttachment = selectedAttachment,
            selectedCategory = selectedCategory,
            screenshotNote = screenshotNote,
            owner = owner,
            context = context,
            accountKey = accountKey,
            draftScope = draftScope,
            currentOwner = currentOwner,
            submittedFeedback = submittedFeedback
        )
    }
}
