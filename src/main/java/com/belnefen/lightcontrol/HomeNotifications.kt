/*
 * Loads, shows and updates the signed-in account's notifications. refreshHomeNotifications fetches
 * the list on the IO dispatcher, parses it with parseHomeNotifications and leaves out the ids
 * HomeNotificationArchive recorded as deleted on this phone; readHomeNotification marks one read
 * on the backend and then in the local list. Both begin an account action first and drop the
 * answer when the session changed meanwhile; a refresh also drops it when a newer refresh began,
 * counted in the shared generation state. HomeNotificationsRoute wires them to
 * HomeNotificationsScreen, which lists unread notifications first and the read ones after.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The account's notifications as the backend lists them ({"data":{"items":[...]}}); a malformed list throws. */
internal fun parseHomeNotifications(raw: String): List<HomeNotificationItem> {
    // getJSONObject and getJSONArray throw JSONException when a level is missing or of the wrong
    // type; refreshHomeNotifications catches it.
    val rows = JSONObject(raw).getJSONObject("data").getJSONArray("items")
    // id and title are required (getString throws when either is missing); category, body and
    // createdAt fall back to empty strings, and a missing unread flag counts as unread.
    return (0 until rows.length()).map { rows.getJSONObject(it) }.map {
        HomeNotificationItem(
            id = it.getString("id"),
            category = it.optString("category"),
            title = it.getString("title"),
            detail = it.optString("body"),
            time = it.optString("createdAt").take(16).replace('T', ' '),
            unread = it.optBoolean("unread", true),
        )
    }
}

/**
 * The notifications deleted on this phone, per account. The backend keeps them; the home no longer
 * lists them, after any reload.
 */
internal class HomeNotificationArchive(context: Context) {
    /**
     * A private preferences file of its own, apart from the home style's.
     */
    private val prefs = context.getSharedPreferences("belnefen_home_notifications", Context.MODE_PRIVATE)

    /**
     * Each account has its own key, so deletions by one account do not hide another's
     * notifications; none recorded gives an empty set.
     */
    fun deleted(userId: String): Set<String> = prefs.getStringSet("deleted-$userId", null).orEmpty()

    fun delete(userId: String, id: String) {
        // The + builds a new set, so the set returned by getStringSet is not changed in place;
        // deleting the same id twice leaves it as it was. apply writes in the background.
        prefs.edit().putStringSet("deleted-$userId", deleted(userId) + id).apply()
    }
}

/**
 * Reads the account's notifications, less the ones deleted here. Signed out there are none. A
 * newer request (generation) or another session leaves the answer unused.
 */
internal suspend fun refreshHomeNotifications(
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    archive: HomeNotificationArchive,
    items: MutableState<List<HomeNotificationItem>>,
    status: MutableState<String>,
    generation: MutableIntState,
) {
    // Incrementing first claims this request's number; any refresh started later raises it, which
    // marks this one stale.
    val request = ++generation.intValue
    // No action means no usable session: the list is cleared and the status asks for a login.
    val action = authRepository.beginAccountAction()
    if (action == null) {
        items.value = emptyList()
        status.value = "登录后查看消息"
        return
    }
    status.value = "读取中"
    // The network call runs on the IO dispatcher; the rest of the function continues on the
    // caller's dispatcher.
    val result = withContext(Dispatchers.IO) { accountRepository.notifications(action.token) }
    // A stale or foreign answer returns silently, leaving the list and status to the newer request
    // or session.
    if (request != generation.intValue || !authRepository.isSameAccountSession(action)) return
    when (result) {
        is ApiResult.Success -> {
            // Any parse error, malformed JSON or a missing required field, becomes the failure
            // status and keeps the previous list.
            val list = runCatching { parseHomeNotifications(result.value) }.getOrNull()
            if (list == null) {
                status.value = "消息读取失败"
            } else {
                val deleted = archive.deleted(action.session.userId.orEmpty())
                // A notification read meanwhile stays read: this answer may predate the read.
                val read = items.value.filterNot { it.unread }.map { it.id }.toSet()
                // Example: the server returns A and B, both unread; A was deleted here and B read
                // meanwhile, so the list becomes B alone, marked read.
                items.value = list.filter { it.id !in deleted }.map { if (it.id in read) it.copy(unread = false) else it }
                status.value = ""
            }
        }
        is ApiResult.Failure -> status.value = "消息读取失败：${apiErrorText(result.error)}"
    }
}

/** Marks an unread notification read on the backend; once it is, the notification moves to the read archive. */
internal suspend fun readHomeNotification(
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    item: HomeNotificationItem,
    items: MutableState<List<HomeNotificationItem>>,
    status: MutableState<String>,
) {
    // An already read notification sends no request.
    if (!item.unread) return
    // Signed out, nothing happens and no status is set.
    val action = authRepository.beginAccountAction() ?: return
    val result = withContext(Dispatchers.IO) { accountRepository.markNotificationRead(item.id, action.token) }
    // Only the session is checked here; there is no generation for reads.
    if (!authRepository.isSameAccountSession(action)) return
    when (result) {
        is ApiResult.Success -> items.value = items.value.map { if (it.id == item.id) it.copy(unread = false) else it }
        is ApiResult.Failure -> status.value = "标记已读失败：${apiErrorText(result.error)}"
    }
}

/** The HomeNotifications screen with its reads: signed out it asks for the login, which returns here. */
@Composable
internal fun HomeNotificationsRoute(
    authSession: MutableState<AuthSessionSnapshot>,
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    items: MutableState<List<HomeNotificationItem>>,
    status: MutableState<String>,
    generation: MutableIntState,
    currentScreen: MutableState<AppScreen>,
    pendingLoginReturn: MutableState<AppScreen>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val archive = remember(context) { HomeNotificationArchive(context) }
    val scope = rememberCoroutineScope()
    // Refreshes on entry and after every session change. It shares the generation with the
    // dashboard's refresh, so whichever started last wins.
    LaunchedEffect(authSession.value) {
        refreshHomeNotifications(authRepository, accountRepository, archive, items, status, generation)
    }
    HomeNotificationsScreen(
        items.value,
        status.value,
        authSession.value.isLoggedIn,
        onBack,
        onLogin = {
            pendingLoginReturn.value = AppScreen.HomeNotifications
            currentScreen.value = AppScreen.Login
        },
        onOpenNotification = { item -> scope.launch { readHomeNotification(authRepository, accountRepository, item, items, status) } },
        onDelete = { id ->
            archive.delete(authSession.value.userId.orEmpty(), id)
            items.value = items.value.filter { it.id != id }
        },
    )
}

/** The unread notifications, then the read archive; each can be deleted from this phone. */
@Composable
internal fun HomeNotificationsScreen(
    items: List<HomeNotificationItem>,
    status: String,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenNotification: (HomeNotificationItem) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Split once per composition; the unread count in the subtitle comes from this split.
    val unread = items.filter { it.unread }
    val read = items.filterNot { it.unread }
    LazyColumn(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 17.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            HomeSheetHeader(
                title = "消息通知",
                subtitle = if (unread.isEmpty()) "没有未读消息" else "${unread.size} 条未读",
                onDismiss = onBack,
            )
        }
        // Loading, login and error messages appear under the header whenever the status is not
        // blank.
        if (status.isNotBlank()) item { Text(status, color = Muted, fontSize = 13.sp) }
        if (!loggedIn) {
            item { HomePanelRow(iconText = "登", title = "去登录", subtitle = "通知随账号同步", onClick = onLogin) }
        }
        // Rows are keyed by id, so the ids in the list must be unique; LazyColumn rejects
        // duplicate keys.
        items(unread, key = { it.id }) { item ->
            HomeNotificationRow(item = item, onClick = { onOpenNotification(item) }, onDelete = { onDelete(item.id) })
        }
        if (read.isNotEmpty()) {
            item { Text("已读归档", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            // HomeReadNotificationArchivePageItem returns a composable that is called with the
            // lazy item scope.
            items(read, key = { it.id }) { item -> HomeReadNotificationArchivePageItem(item, onOpenNotification, onDelete)(this) }
        }
        // The empty message shows only when signed in, with no notifications and no status, so not
        // while loading or after an error.
        if (loggedIn && items.isEmpty() && status.isBlank()) item { Text("暂无消息", color = Muted, fontSize = 13.sp) }
    }
}

/** A notification: category and time, title and text; an unread one carries a dot. A tap opens it, the cross deletes it. */
@Composable
internal fun HomeNotificationRow(item: HomeNotificationItem, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = if (item.unread) 0.94f else 0.7f))
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot always takes its space and is only transparent when read, so titles line up in
        // both states.
        Box(Modifier.padding(top = 6.dp, end = 10.dp).size(8.dp).background(if (item.unread) YaoPink else Color.Transparent, CircleShape))
        Column(Modifier.weight(1f)) {
            // Blank parts are dropped before joining, so a missing category leaves only the time,
            // with no separator.
            Text(listOf(item.category, item.time).filter(String::isNotBlank).joinToString(" · "), color = Muted, fontSize = 12.sp)
            Text(item.title, color = Ink, fontSize = 15.sp, fontWeight = if (item.unread) FontWeight.Bold else FontWeight.Medium)
            if (item.detail.isNotBlank()) Text(item.detail, color = Muted, fontSize = 13.sp)
        }
        // The cross has its own clickable, which takes its taps, so deleting does not also open
        // the notification.
        Box(
            Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onDelete).semantics { contentDescription = "删除消息 ${item.title}" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = Muted)
        }
    }
}
