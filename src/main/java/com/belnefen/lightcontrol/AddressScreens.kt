/*
 * Builds the address list and address editor screens and the three actions behind them: set
 * default, delete and save. All three funnel into changeAddress. The screens only read the values
 * they are given and call their lambdas, while the actions write into MutableState holders owned
 * by the root. changeAddress refuses while busy, takes an account action from the auth repository,
 * runs the request on a worker thread and posts the outcome through the handler. There it updates
 * the statuses, ends the edit and bumps accountRefresh so the root reads the list again. Saving
 * first checks that the draft's four fields are filled.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.ui.screens.mine.MineCapsuleButton
import com.belnefen.lightcontrol.ui.screens.mine.MineProtectedScreen
import kotlin.concurrent.thread

/**
 * The AddressManage screen: the account's addresses, the default one marked; set the default, edit,
 * delete after a confirmation, add one. Signed out, it leads to the login.
 */
@Composable
internal fun AddressManageScreen(
    session: AuthSessionSnapshot,
    addresses: List<AddressSummary>,
    recordsStatus: String,
    saveStatus: String,
    busy: Boolean,
    onSetDefault: (AddressSummary) -> Any?,
    onDelete: (AddressSummary) -> Any?,
    onEdit: (AddressSummary?) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // When signed out the protected screen is shown with the login and back callbacks, and the
    // function returns before any address state is remembered or any list item is built.
    if (!session.isLoggedIn) {
        MineProtectedScreen("收货地址", "登录后可管理收货地址。", "登录 / 注册", onLogin, onBack)
        return
    }
    // The address whose deletion awaits confirmation, where null means no dialog is shown. It is
    // remembered locally rather than held by the root, so it is lost once the screen leaves
    // composition.
    val confirmDelete = remember { mutableStateOf<AddressSummary?>(null) }
    SettingsColumn("收货地址", onBack) {
        // recordsStatus is shown as given; after a successful change, changeAddress sets it to 未读取
        // until the list has been read again.
        Text(recordsStatus, color = muted, fontSize = 13.sp)
        // One card per address, in list order; an empty list leaves only the status, the add
        // button and any save status.
        addresses.forEach { address ->
            GlassCard {
                // The default address gets a suffix after receiver and phone, so receiver A with
                // phone 123 that is the default reads "A 123 · 默认".
                Text(
                    "${address.receiver} ${address.phone}" + if (address.isDefault) " · 默认" else "",
                    color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                // Region and detail are joined with no separator between them.
                Text(address.region + address.detail, color = muted, fontSize = 13.sp)
                Row {
                    // The current default has no set-default button. A tap while busy is ignored
                    // here, and changeAddress also returns early when busy is set.
                    if (!address.isDefault) TextButton({ if (!busy) onSetDefault(address) }) { Text("设为默认") }
                    // Editing is not gated on busy; the editor disables its own save button while
                    // busy instead.
                    TextButton({ onEdit(address) }) { Text("编辑") }
                    // Delete only records the address for confirmation; the request itself is sent
                    // from the dialog's confirm lambda.
                    TextButton({ if (!busy) confirmDelete.value = address }) { Text("删除") }
                }
            }
        }
        // A null address tells the editor to create a new address rather than edit one.
        MineCapsuleButton("新增地址", Modifier.fillMaxWidth()) { onEdit(null) }
        if (saveStatus.isNotEmpty()) Text(saveStatus, color = muted, fontSize = 13.sp)
    }
    // While an address is pending the dialog is shown; confirm calls onDelete with it, and the
    // last lambda clears the pending address.
    confirmDelete.value?.let { address ->
        ConfirmationDialog("删除地址", "删除 ${address.receiver} ${address.region}${address.detail}？", "确认删除", { onDelete(address) }) {
            confirmDelete.value = null
        }
    }
}

/** The NewAddress screen: a new address, or the edited one, from the draft's fields. */
@Composable
internal fun NewAddressScreen(
    editing: AddressSummary?,
    draft: AddressDraft,
    saveStatus: String,
    busy: Boolean,
    onDraft: (AddressDraft) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) = SettingsColumn(if (editing == null) "新增地址" else "编辑地址", onBack) {
    // Each field hands onDraft a copy of the draft with only that field changed. The screen keeps
    // no text state of its own, so the draft holder is the single copy of what is typed.
    GlassCard {
        OutlinedTextField(draft.receiver, { onDraft(draft.copy(receiver = it)) }, Modifier.fillMaxWidth(), label = { Text("收货人") }, singleLine = true)
        OutlinedTextField(draft.phone, { onDraft(draft.copy(phone = it)) }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
        OutlinedTextField(draft.region, { onDraft(draft.copy(region = it)) }, Modifier.fillMaxWidth(), label = { Text("所在地区") }, singleLine = true)
        // Detail is the only field not limited to one line.
        OutlinedTextField(draft.detail, { onDraft(draft.copy(detail = it)) }, Modifier.fillMaxWidth(), label = { Text("详细地址") })
        // Save is disabled while busy; the blank-field check happens in saveAddress, not here.
        MineCapsuleButton("保存地址", enabled = !busy, onClick = onSave)
        if (saveStatus.isNotEmpty()) Text(saveStatus, color = muted, fontSize = 13.sp)
    }
}

/** The body of SetDefaultAddressAction: makes the address the account's default. */
internal fun setDefaultAddress(
    authRepository: DefaultAuthRepository, saveStatus: MutableState<String>, recordsStatus: MutableState<String>,
    busy: MutableState<Boolean>, accountRefresh: MutableIntState, accountRepository: AccountRepository, handler: Handler,
    context: Context, savedSummary: MutableState<String>, editing: MutableState<AddressSummary?>,
    pendingDraft: MutableState<AddressDraft?>, address: AddressSummary,
): Any? = changeAddress(
    authRepository, saveStatus, recordsStatus, busy, accountRefresh, handler, savedSummary, editing, pendingDraft, "已设为默认地址",
) { accountRepository.setDefaultAddress(address.id, it) }

/** The body of DeleteAddressAction: deletes the address. */
internal fun deleteAddress(
    authRepository: DefaultAuthRepository, saveStatus: MutableState<String>, recordsStatus: MutableState<String>,
    busy: MutableState<Boolean>, accountRefresh: MutableIntState, accountRepository: AccountRepository, handler: Handler,
    context: Context, savedSummary: MutableState<String>, editing: MutableState<AddressSummary?>,
    pendingDraft: MutableState<AddressDraft?>, address: AddressSummary,
): Any? = changeAddress(
    authRepository, saveStatus, recordsStatus, busy, accountRefresh, handler, savedSummary, editing, pendingDraft, "地址已删除",
) { accountRepository.deleteAddress(address.id, it) }

/**
 * The body of SaveAddressAction: saves the draft as a new address, or over the edited one. An
 * incomplete draft is refused before anything is sent. The owner, list and orders it also captures
 * are not read here: the list's read after the save sets them.
 */
internal fun saveAddress(
    saveStatus: MutableState<String>, authRepository: DefaultAuthRepository, context: Context, recordsStatus: MutableState<String>,
    busy: MutableState<Boolean>, accountRefresh: MutableIntState, accountRepository: AccountRepository, handler: Handler,
    savedSummary: MutableState<String>, editing: MutableState<AddressSummary?>, pendingDraft: MutableState<AddressDraft?>,
    owner: MutableState<Pair<Boolean, String>>, records: MutableState<List<AddressSummary>>, orders: MutableState<List<OrderSummary>>,
    draft: AddressDraft, onSaved: (Any?) -> Unit, onFailed: (Any?) -> Unit,
): Any? {
    // Any blank field, including one made only of spaces, stops the save before a token is taken
    // or busy is set; a draft whose phone is " " is refused.
    if (listOf(draft.receiver, draft.phone, draft.region, draft.detail).any(String::isBlank)) {
        saveStatus.value = "请完整填写收货人、手机号、地区和详细地址"
        // The failure callback gets the message, and its return value becomes this function's
        // result.
        return onFailed(saveStatus.value)
    }
    // The edit target is read now, before changeAddress clears editing on success: a null id
    // creates an address and any other id updates that one.
    val id = editing.value?.id
    // On success the callback receives this draft; on failure it receives the message that
    // changeAddress has just written into saveStatus.
    return changeAddress(
        authRepository, saveStatus, recordsStatus, busy, accountRefresh, handler, savedSummary, editing, pendingDraft,
        "地址已保存", { onSaved(draft) }, { onFailed(saveStatus.value) },
    ) { token ->
        if (id == null) accountRepository.createAddress(draft.receiver, draft.phone, draft.region, draft.detail, token)
        else accountRepository.updateAddress(id, draft.receiver, draft.phone, draft.region, draft.detail, token)
    }
}

/**
 * Sends one address change for the signed-in account off the main thread. Its refusal shows in the
 * save status; once done, the edit ends and the address screen reads the list again (the server can
 * move the default with a change).
 */
private fun changeAddress(
    authRepository: DefaultAuthRepository,
    saveStatus: MutableState<String>,
    recordsStatus: MutableState<String>,
    busy: MutableState<Boolean>,
    accountRefresh: MutableIntState,
    handler: Handler,
    savedSummary: MutableState<String>,
    editing: MutableState<AddressSummary?>,
    pendingDraft: MutableState<AddressDraft?>,
    done: String,
    onSaved: () -> Unit = {},
    onFailed: () -> Unit = {},
    request: (String) -> ApiResult<String>,
) {
    // A second change while one is running is dropped with no status text and no callbacks.
    if (busy.value) return
    // Without a signed-in account nothing is sent and busy stays unset. The action carries the
    // token and identifies the session that the later check compares against.
    val action = authRepository.beginAccountAction() ?: run { saveStatus.value = "请先登录后管理收货地址"; return }
    // Busy is set before the worker starts, so another tap arriving before the result is already
    // refused by the check above.
    busy.value = true
    saveStatus.value = "提交中"
    // The request runs on a new plain thread; every state write after it is posted to the handler
    // instead of being made from this thread.
    thread(name = "BelnefenAddressChange") {
        // The token comes from the action taken at the start, so the request belongs to the
        // session that began it.
        val result = request(action.token)
        handler.post {
            // Another account's holders were reset when it signed in.
            if (!authRepository.isSameAccountSession(action)) return@post
            // Busy is released before the outcome is shown, on failure as well as on success.
            busy.value = false
            when (result) {
                is ApiResult.Failure -> {
                    // The error text comes from apiErrorText; the edit target, draft and list are
                    // left as they are, so the user can retry.
                    saveStatus.value = "操作失败：${apiErrorText(result.error)}"
                    onFailed()
                }
                is ApiResult.Success -> {
                    saveStatus.value = done
                    // Clearing editing and the pending draft ends the edit, so the next editor
                    // opens on a fresh draft.
                    editing.value = null
                    pendingDraft.value = null
                    savedSummary.value = ""
                    // Marking the list unread and incrementing accountRefresh (for example 3 to 4)
                    // gives the root's refresh effect a new key, which reads the addresses again.
                    recordsStatus.value = "未读取"
                    accountRefresh.intValue++
                    onSaved()
                }
            }
        }
    }
}
