/*
 * Loads the toolbox tutorials from the content service and shows them as a browse list, a filtered
 * search list and a detail page. ToolboxStates holds the state the screens share: a request
 * generation, a status line, the list, the search query, the selected id and the screen to return
 * to. ToolboxRouteContent picks detail or browse from the current screen. Opening a tile stores
 * the id and the screen it came from before switching to ToolboxDetail, and back from the detail
 * restores that screen. refreshToolboxTutorials runs the request on a worker thread and writes its
 * result back through the main handler, guarded by the generation counter.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.data.content.ContentRepository
import com.belnefen.lightcontrol.data.content.readTutorialMedia
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.ui.components.ToolboxTutorialImage
import kotlin.concurrent.thread
import org.json.JSONObject

/** The hairline border of the toolbox's search field and tiles. */
val Stroke = Color(0x262E214B)

/**
 * Reads the tutorials (the content service's products) off the main thread and hands them to the
 * list on the main thread. Each call takes a new generation, so the answer of an older call that
 * arrives later is dropped. A selected tutorial that the new list lacks is cleared.
 */
fun refreshToolboxTutorials(
    tutorialRequestGeneration: MutableIntState,
    contentApiStatus: MutableState<String>,
    contentRepository: ContentRepository,
    mainHandler: Handler,
    context: Context,
    toolboxTutorialList: MutableState<List<ToolboxTutorial>>,
    selectedToolboxTutorialId: MutableState<String>,
) {
    // Pre-increment, so this call owns the new value: a counter at 3 becomes 4, and a later call
    // that raises it to 5 makes this call's post return without writing anything.
    val generation = ++tutorialRequestGeneration.intValue
    // The status is set before the worker starts, so the screen shows the loading text until the
    // posted result replaces it.
    contentApiStatus.value = "教程读取中"
    thread(name = "toolbox-tutorials") {
        // This is a blocking call, which is why it runs on its own thread rather than on the
        // caller's.
        val result = contentRepository.products()
        // A result that is not a Success, or any exception while parsing, leaves tutorials null;
        // the branches below then tell the two cases apart.
        val tutorials = (result as? ApiResult.Success)?.let { success ->
            runCatching {
                val body = JSONObject(success.value)
                // Two body shapes are accepted: "data" as an array, or "data" as an object holding
                // "items". If neither fits, getJSONObject or getJSONArray throws and runCatching
                // turns that into null.
                val rows = body.optJSONArray("data") ?: body.getJSONObject("data").getJSONArray("items")
                (0 until rows.length()).map { readToolboxTutorial(rows.getJSONObject(it)) }
            }.getOrNull()
        }
        // All state writes happen inside this post, so the list, the selection and the status
        // change together on the main thread.
        mainHandler.post {
            // The generation check drops stale answers before anything is written.
            if (tutorialRequestGeneration.intValue != generation) return@post
            when {
                // An empty list also takes this branch: the status reads "共 0 个教程" and any
                // selection is cleared, because none() is true on an empty list.
                tutorials != null -> {
                    toolboxTutorialList.value = tutorials
                    if (tutorials.none { it.id == selectedToolboxTutorialId.value }) selectedToolboxTutorialId.value = ""
                    contentApiStatus.value = "共 ${tutorials.size} 个教程"
                }
                // A transport or server failure shows its error text; a Success whose body did not
                // parse reaches the else branch instead.
                result is ApiResult.Failure -> contentApiStatus.value = "教程读取失败：${apiErrorText(result.error)}"
                else -> contentApiStatus.value = "教程读取失败：数据格式错误"
            }
        }
    }
}

/** One tutorial of the content service; title and summary also come under the shop's names. */
internal fun readToolboxTutorial(item: JSONObject): ToolboxTutorial = ToolboxTutorial(
    id = item.optString("id"),
    title = item.optString("title").ifBlank { item.optString("name") },
    tag = item.optString("tag"),
    category = item.optString("category"),
    summary = item.optString("summary").ifBlank { item.optString("description") },
    externalTitle = item.optString("externalTitle"),
    externalDescription = item.optString("externalDescription"),
    externalUrl = item.optString("externalUrl"),
    media = readTutorialMedia(item),
)

/** A tutorial card: its cover image, title and tag. */
@Composable
internal fun ToolboxTutorialTile(tutorial: ToolboxTutorial, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the press ripple keep the
    // 18 dp rounded corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.82f))
            .clickable(onClick = onClick),
    ) {
        ToolboxTutorialImage(tutorial.media.imageName, Modifier.fillMaxWidth().height(120.dp))
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(tutorial.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // A blank tag adds no line at all, so tiles without a tag are shorter.
            if (tutorial.tag.isNotBlank()) Text(tutorial.tag, color = YaoPurple, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** An empty list's card: its title and what to do next. */
@Composable
internal fun NativeParityEmptyState(icon: String, title: String, detail: String) {
    GlassCard {
        // Only the exact string "search" picks the search icon; every other value, including
        // "info", shows the info icon.
        LightLineIcon(if (icon == "search") LightIconType.Search else LightIconType.Info, Modifier.height(24.dp), Ink.copy(alpha = .56f))
        Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = Ink.copy(alpha = .62f), fontSize = 13.sp)
    }
}

/**
 * The ToolboxCategory and ToolboxSearch screens: the browse content under a top bar, the search
 * matching title, tag, category and summary.
 */
@Composable
internal fun ToolboxBrowseRoute(
    search: Boolean,
    tutorials: List<ToolboxTutorial>,
    query: MutableState<String>,
    status: String,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The trimmed needle of a blank query is empty, and contains("") is true for every field, so
    // an empty search lists every tutorial.
    val needle = query.value.trim()
    // In browse mode the query is ignored. In search mode a query of " led " matches a title "LED
    // Lamp", because both the trim and ignoreCase apply.
    val results = if (!search) tutorials else tutorials.filter {
        listOf(it.title, it.tag, it.category, it.summary).any { field -> field.contains(needle, ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(top = 6.dp)) {
        Box(Modifier.padding(horizontal = 18.dp)) { IosTopBar(if (search) "搜索教程" else "教程", onBack) }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp)) {
            // The filtered results go into the shared content together with a callback that writes
            // edits back to the query holder, which recomposes this route with the new filter.
            with(ToolboxBrowseScreenContent(search, query.value, results, status, { query.value = it }, onOpen)) { Content() }
        }
    }
}

/** The ToolboxDetail screen: the tutorial's cover, summary, points and detail images. */
@Composable
internal fun ToolboxTutorialDetail(tutorial: ToolboxTutorial?, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(top = 6.dp)) {
        // The top bar falls back to "教程" when no tutorial matches, for example after a refresh
        // cleared the selection.
        Box(Modifier.padding(horizontal = 18.dp)) { IosTopBar(tutorial?.title ?: "教程", onBack) }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (tutorial == null) {
                NativeParityEmptyState("info", "教程不存在", "返回教程列表重新选择。")
                // The early return leaves only the empty-state card inside the scrolling column.
                return@Column
            }
            ToolboxTutorialImage(tutorial.media.imageName, Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(18.dp)))
            Text(tutorial.summary, color = Ink, fontSize = 15.sp)
            // Each benefit becomes its own bulleted line, in the order the media lists them.
            tutorial.media.benefits.forEach { Text("· $it", color = Ink.copy(alpha = .72f), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            tutorial.media.detailImages.forEach { ToolboxTutorialImage(it, Modifier.fillMaxWidth(), longDetail = true) }
        }
    }
}

/** The root's toolbox holders: the tutorial list and its request generation, the search, the opened tutorial. */
internal class ToolboxStates {
    /**
     * The counter starts at 0, so the first refresh holds generation 1.
     */
    val tutorialRequestGenerationDelegate: MutableIntState = mutableIntStateOf(0)
    val contentApiStatusDelegate = mutableStateOf("")
    /**
     * An empty list here is what the route checks to decide whether to request tutorials on entry.
     */
    val toolboxTutorialListDelegate = mutableStateOf(emptyList<ToolboxTutorial>())
    val toolboxSearchQueryDelegate = mutableStateOf("")
    /**
     * An empty string means no tutorial is selected.
     */
    val selectedToolboxTutorialIdDelegate = mutableStateOf("")
    /**
     * Main is the fallback, so a detail reached without going through a tile returns to the main
     * screen.
     */
    val tutorialReturnScreenDelegate = mutableStateOf(AppScreen.Main)
}

/**
 * remember keeps a single ToolboxStates for as long as this call stays in composition, so the list
 * and the query survive recompositions.
 */
@Composable
internal fun rememberToolboxStates(): ToolboxStates = remember { ToolboxStates() }

/**
 * The ToolboxCategory, ToolboxSearch and ToolboxDetail screens as the root shows them. The list is
 * read when a toolbox screen opens without one; an opened tutorial returns to the screen it was
 * opened from.
 */
@Composable
internal fun ToolboxRouteContent(
    toolbox: ToolboxStates,
    contentRepository: ContentRepository,
    mainHandler: Handler,
    currentScreen: MutableState<AppScreen>,
) = with(toolbox) {
    val context = LocalContext.current
    // Keyed on Unit, the effect runs once each time this content enters composition; with a list
    // already loaded it does nothing.
    LaunchedEffect(Unit) {
        if (toolboxTutorialListDelegate.value.isEmpty()) {
            // toolboxTutorialRefresh133 receives the generation, status, list and selection
            // holders along with the repository, handler and context.
            toolboxTutorialRefresh133(
                tutorialRequestGenerationDelegate, contentApiStatusDelegate, contentRepository, mainHandler, context,
                toolboxTutorialListDelegate, selectedToolboxTutorialIdDelegate,
            )
        }
    }
    // The screen is read once, so the branch choice and the return screen stored by a tile both
    // use the same value.
    val screen = currentScreen.value
    if (screen == AppScreen.ToolboxDetail) {
        // The selected id is looked up in the current list; a missing id passes null, and the
        // detail then shows its empty state.
        ToolboxTutorialDetail(toolboxTutorialListDelegate.value.firstOrNull { it.id == selectedToolboxTutorialIdDelegate.value }) {
            currentScreen.value = tutorialReturnScreenDelegate.value
        }
    } else {
        // Every screen other than ToolboxDetail lands here, and search filtering is switched on
        // only for ToolboxSearch.
        ToolboxBrowseRoute(
            screen == AppScreen.ToolboxSearch,
            toolboxTutorialListDelegate.value,
            toolboxSearchQueryDelegate,
            contentApiStatusDelegate.value,
            { id ->
                selectedToolboxTutorialIdDelegate.value = id
                // Recording the current screen lets back from the detail return to the category or
                // the search screen, whichever the tile was tapped on.
                tutorialReturnScreenDelegate.value = screen
                currentScreen.value = AppScreen.ToolboxDetail
            },
        ) { currentScreen.value = AppScreen.Main }
    }
}
