/*
 * Runs the root's account and settings actions on holders that arrive star-projected and are cast
 * back to their concrete types. Deleting the account, saving the profile and clearing the cache
 * follow one path. Each checks a busy flag or an account action, sets a status, and does its
 * blocking work on a named background thread. It then posts the result through handler, so the
 * holders change on the handler's thread. The notification check runs at once on the caller's
 * thread, and the party back only forwards to action108.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.account.AccountProfileReceipt
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.permissions.NotificationPermissionChecker
import com.belnefen.lightcontrol.permissions.NotificationPermissionStatus
import java.io.File
import kotlin.concurrent.thread

/**
 * The root's account and settings actions that the action classes (AuthSessionAction,
 * ProfileDraftAction, HandlerAction, LauncherAction) call with the root's holders. The holders come
 * star-projected; each is the holder of the root state named here.
 */
@Suppress("UNCHECKED_CAST")
internal object BelnefenAppContent {
    /** Deletes the signed-in account; on success the app leaves it as on logout. */
    fun onAuthSessionAction(
        authRepository: DefaultAuthRepository,
        accountActionBusy: MutableState<*>,
        accountDeleteStatus: MutableState<*>,
        handler: Handler,
        sessionStore: SharedPreferencesAuthSessionStore,
        context: Context,
        partyRealtime: PartyRealtimeSession,
        partyLightFollowCoordinator: PartyLightFollowCoordinator,
        partyFollowStatus: MutableState<*>,
        partyControlStatus: MutableState<*>,
        selectedPartyRoom: MutableState<*>,
        loginActionStatus: MutableState<*>,
        authSession: MutableState<*>,
        pendingLoginReturn: MutableState<*>,
        pendingPartyJoinRoom: MutableState<*>,
        selectedTab: MutableIntState,
        currentScreen: MutableState<*>,
    ) {
        // The casts are unchecked and the object suppresses the warning, so a holder of another
        // type is not caught here. It fails later, where its value is used as that type.
        val busy = accountActionBusy as MutableState<Boolean>
        val status = accountDeleteStatus as MutableState<String>
        // A tap made while a delete is running is dropped, so this method never starts a second
        // delete request until the posted block clears the flag.
        if (busy.value) return
        // beginAccountAction gives null when no account is signed in. The status then asks the
        // user to sign in, busy stays false and nothing else changes.
        val action = authRepository.beginAccountAction() ?: run { status.value = "请先登录"; return }
        // The flag is set before the thread starts, so the guard above holds from this point until
        // the posted block runs.
        busy.value = true
        status.value = "正在注销账号"
        thread(name = "BelnefenDeleteAccount") {
            // deleteAccount runs on the background thread, so its wait never blocks the caller.
            val result = authRepository.deleteAccount(action)
            // All holder writes for the result go through handler, not through the background
            // thread.
            handler.post {
                // The flag is cleared and the session re-read before the result is checked, so
                // both success and failure free the action again.
                busy.value = false
                (authSession as MutableState<AuthSessionSnapshot>).value = sessionStore.snapshot()
                when (result) {
                    is ApiResult.Failure -> status.value = "注销失败：${apiErrorText(result.error)}"
                    is ApiResult.Success -> {
                        // On success the account's party is left first, then the signed-out
                        // screens are shown, in that order.
                        status.value = "账号已注销"
                        leaveAccountParty(
                            partyLightFollowCoordinator, partyRealtime, partyFollowStatus as MutableState<String>,
                            partyControlStatus as MutableState<String>, selectedPartyRoom as MutableState<PartyRoomSummary?>,
                            pendingPartyJoinRoom as MutableState<PartyRoomSummary?>,
                        )
                        // showSignedOut gets the pending login return, the tab and the screen
                        // holders, cast to their types.
                        showSignedOut(
                            loginActionStatus as MutableState<String>, pendingLoginReturn as MutableState<AppScreen>,
                            selectedTab, currentScreen as MutableState<AppScreen>,
                        )
                        // The toast uses the context passed to the action and repeats the success
                        // status.
                        android.widget.Toast.makeText(context, "账号已注销", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Saves a profile draft to the account: the name, signature and nameplate colours, and the
     * picked avatar image as a data URL (without one the current avatar stays). onSaved gets the
     * saved profile, onFailed the message; a later save or another account drops the answer.
     */
    fun onProfileDraftAction(
        authRepository: DefaultAuthRepository,
        context: Context,
        authSession: MutableState<*>,
        profileRequestGeneration: MutableIntState,
        accountRepository: AccountRepository,
        handler: Handler,
        profileSaveStatus: MutableState<*>,
        profileRemoteSnapshot: MutableState<*>,
        profileRemoteStatus: MutableState<*>,
        draft: ProfileDraft,
        onSaved: Function1<*, *>,
        onFailed: Function1<*, *>,
    ) {
        // profileSaveStatus doubles as the message handed to onFailed, both when no account is
        // signed in and when the save fails.
        val status = profileSaveStatus as MutableState<String>
        val snapshot = profileRemoteSnapshot as MutableState<ProfileRemoteSnapshot?>
        val failed = onFailed as (String) -> Any?
        val action = authRepository.beginAccountAction() ?: run { status.value = "请先登录"; failed(status.value); return }
        // Each save raises the generation before its thread starts. For example, save A takes 5
        // and save B takes 6. If A's answer arrives after B started, the check in the posted block
        // drops it.
        val generation = profileRequestGeneration.intValue + 1
        profileRequestGeneration.intValue = generation
        status.value = "保存中"
        // The snapshot's avatar is read on the calling thread before the thread starts. This is
        // the fallback sent when the picked image can't be read, and it is empty when there is no
        // snapshot or no avatar.
        val currentAvatar = snapshot.value?.avatarDataUrl.orEmpty()
        thread(name = "BelnefenProfileSave") {
            // No avatar is the default one; a data URL is the account's avatar as read.
            val avatar = if (draft.avatarUri == null) "" else draft.avatarUri.takeIf { it.startsWith("data:") } ?: draft.avatarUri.let { uri ->
                runCatching {
                    // A content URI is read whole and base64-encoded without line breaks under a
                    // JPEG data-URL prefix, whatever the image's real format. A null stream or a
                    // read error becomes null through runCatching, and the current avatar is sent
                    // instead.
                    val stream = requireNotNull(context.contentResolver.openInputStream(android.net.Uri.parse(uri)))
                    "data:image/jpeg;base64," + Base64.encodeToString(stream.use { it.readBytes() }, Base64.NO_WRAP)
                }.getOrNull()
            } ?: currentAvatar
            // The token comes from the account action taken at the start, so the request goes out
            // under the account that began the save.
            val result = accountRepository.updateProfile(
                draft.nickname, draft.signature, avatar, draft.nameplateColor, draft.customColorHex, action.token,
            )
            handler.post {
                // If a newer save has started or the session is no longer the same account, the
                // answer is dropped whole. No status is set, and neither onSaved nor onFailed is
                // called.
                if (generation != profileRequestGeneration.intValue || !authRepository.isSameAccountSession(action)) return@post
                // A success whose body does not decode counts as a failure, because the decode
                // error is caught and gives null.
                val saved = (result as? ApiResult.Success)?.let { runCatching { AccountProfileReceipt.decode(it.value) }.getOrNull() }
                if (saved == null) {
                    // A failed call shows the API error text, and a success that did not decode
                    // shows the invalid-receipt message.
                    status.value = "保存失败：" + ((result as? ApiResult.Failure)?.let { apiErrorText(it.error) } ?: "资料回执无效")
                    failed(status.value)
                    return@post
                }
                // The username is used first, and the nickname only when the username is blank.
                val name = saved.optString("username").ifBlank { saved.optString("nickname") }
                // Blank receipt fields become null. avatarUri is kept from the draft, not taken
                // from the receipt.
                snapshot.value = ProfileRemoteSnapshot(
                    userId = saved.optString("id").ifBlank { null },
                    nickname = name,
                    phoneMasked = saved.optString("phoneMasked").ifBlank { null },
                    signature = saved.optString("signature").ifBlank { null },
                    nameplateColor = saved.optString("nameplateColor").ifBlank { null },
                    customColorHex = saved.optString("customNameplateColorHex").ifBlank { null },
                    avatarDataUrl = saved.optString("avatar").ifBlank { null },
                    avatarUri = draft.avatarUri,
                    syncStatus = "已保存 /me/profile",
                    rawReceived = true,
                )
                (profileRemoteStatus as MutableState<String>).value = "已保存 /me/profile"
                // The session's name follows the saved profile.
                val applied = authRepository.applyProfileIdentity(action, saved.optString("id").ifBlank { null }, name, saved.optString("phoneMasked").ifBlank { null })
                // If applying the identity fails, the session holder keeps its value but the save
                // still counts as done.
                if (applied is ApiResult.Success) (authSession as MutableState<AuthSessionSnapshot>).value = applied.value
                status.value = "资料已保存"
                (onSaved as (ProfileRemoteSnapshot) -> Any?)(snapshot.value!!)
            }
        }
    }

    /**
     * Clears the app's cache folder off the main thread. Files that can't be deleted stay and are
     * counted as protected; the cache's size afterwards and a message come back on the handler.
     */
    fun onHandlerAction(
        cacheOperationBusy: MutableState<*>,
        handler: Handler,
        context: Context,
        cacheBytes: MutableState<*>,
        cacheClearMessage: MutableState<*>,
        cacheActiveTasks: MutableIntState,
        cacheProtectedBytes: MutableState<*>,
    ) {
        // Only one clear runs at a time. A call made while one is running returns without changing
        // anything.
        val busy = cacheOperationBusy as MutableState<Boolean>
        if (busy.value) return
        busy.value = true
        // This count goes up here and comes back down in the posted block, so it counts clears
        // that are running.
        cacheActiveTasks.intValue += 1
        thread(name = "BelnefenCacheClear") {
            // The bottom-up walk lists each folder after its contents, so a folder is deleted once
            // it is empty. The cache folder itself is filtered out and stays.
            val files = context.cacheDir.walkBottomUp().filter { it != context.cacheDir }.toList()
            // Only files count toward the size before the clear; folders add nothing.
            val before = files.filter(File::isFile).sumOf(File::length)
            var kept = 0L
            // A file that won't delete adds its length to kept. For example, three 1000-byte files
            // with one kept give before 3000, kept 1000, and the message "已清理 2.0 KB" (2000/1024 =
            // 1.95).
            files.forEach { if (!it.delete() && it.isFile) kept += it.length() }
            // Both cacheBytes and cacheProtectedBytes become kept, because what is left after the
            // clear is only what could not be deleted.
            handler.post {
                (cacheBytes as MutableState<Long>).value = kept
                (cacheProtectedBytes as MutableState<Long>).value = kept
                (cacheClearMessage as MutableState<String>).value = "已清理 ${formatBytes(before - kept)}"
                // The counter and the busy flag are released last, after the results are written.
                cacheActiveTasks.intValue -= 1
                busy.value = false
            }
        }
    }

    /** Asks for the notification permission when the system has one and it is missing. */
    fun onLauncherAction(context: Context, launcher: ManagedActivityResultLauncher<*, *>, notificationPermissionStatus: MutableState<*>) {
        // The status is read fresh on each call, and the holder is updated before deciding whether
        // to ask.
        val status = NotificationPermissionChecker.status(context)
        (notificationPermissionStatus as MutableState<NotificationPermissionStatus>).value = status
        // Only the missing-permission status launches the request; any other status only updates
        // the holder.
        if (status == NotificationPermissionStatus.MISSING_POST_NOTIFICATIONS) {
            (launcher as ManagedActivityResultLauncher<String, Boolean>).launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** The party screens' back (PartySessionAction): the app's back, with its holders in navigateBackInApp's order. */
    fun onPartySessionAction(
        context: Context, authRepository: DefaultAuthRepository, state1: MutableState<*>, intState: MutableIntState,
        state2: MutableState<*>, readOnlyState: androidx.compose.runtime.State<*>, partySession: PartyRealtimeSession,
        followCoordinator: PartyLightFollowCoordinator, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
        state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>, state10: MutableState<*>,
        state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>,
        state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>,
        state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>,
    ): Any? = MainActivityBelnefenAppDispatch.action108(
        context, authRepository, state1, intState, state2, readOnlyState, partySession, followCoordinator, state3, state4, state5,
        state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19,
        state20, state21,
    )

    /**
     * Uses binary units with thresholds of 1024 and 1048576. For example, 1536 gives "1.5 KB" and
     * 1023 gives "1023 B". The decimal uses the default locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }
}
