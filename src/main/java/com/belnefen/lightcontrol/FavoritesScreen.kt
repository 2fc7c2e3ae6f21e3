/*
 * Shows a scrollable list of saved lighting favourites drawn from two SharedPreferences stores.
 * One store holds a single pipe-delimited light-control entry and the other a string set of JSON
 * colour entries. Both are turned into FavoriteLightItem rows, merged, sorted newest first and
 * shown under a summary card. The summary card also holds refresh and navigation buttons. Reading
 * happens synchronously during composition, and the list is rebuilt only when the refresh counter
 * changes.
 */
package com.belnefen.lightcontrol

import android.content.Context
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun FavoritesScreen(
  onBack: () -> Unit,
  onOpenLightControl: () -> Unit,
  onOpenParty: () -> Unit,
) {
  val context = LocalContext.current
  // Used only as a remember key: each tap on refresh bumps it so the block on the next line runs
  // again. Without it the list would stay cached for as long as this screen stays in composition.
  var refreshToken by remember { mutableStateOf(0) }
  // Keyed on refreshToken, so the stores are read once per token value rather than on every
  // recomposition. Changes written elsewhere show up only after a refresh, or after the screen
  // leaves and re-enters composition, which resets both remembers.
  val favorites = remember(refreshToken) { loadFavoriteLightItems(context) }
  LazyColumn(
    modifier = Modifier
      .fillMaxSize()
      .statusBarsPadding()
      .navigationBarsPadding()
      .padding(horizontal = 18.dp),
    contentPadding = PaddingValues(top = 24.dp, bottom = 118.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item {
      FavoritesTopBar(title = "灯效收藏", onBack = onBack)
    }
    item {
      FavoritesSummaryCard(
        count = favorites.size,
        onRefresh = { refreshToken += 1 },
        onOpenLightControl = onOpenLightControl,
        onOpenParty = onOpenParty,
      )
    }
    // The empty card replaces the item rows entirely, so the summary card (with a badge of 0) is
    // the only other content when nothing is stored.
    if (favorites.isEmpty()) {
      item {
        FavoriteEmptyCard(
            onOpenLightControl = onOpenLightControl,
            onOpenParty = onOpenParty,
          )
      }
    } else {
      items(favorites) { favorite ->
        FavoriteLightCard(item = favorite)
      }
    }
  }
}

@Composable
internal fun FavoritesTopBar(title: String, onBack: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // The 44dp circular back target is clipped before background and clickable, so both the fill
    // and the touch ripple follow the circle.
    Box(
      modifier = Modifier
        .size(44.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.9f))
        .clickable { onBack() },
      contentAlignment = Alignment.Center
    ) {
      Text("‹", color = Color(0xFF2E214B), fontSize = 30.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.width(12.dp))
    Text(title, color = Color(0xFF2E214B), fontSize = 22.sp, fontWeight = FontWeight.Black)
  }
}

@Composable
internal fun FavoritesSummaryCard(
  count: Int,
  onRefresh: () -> Unit,
  onOpenLightControl: () -> Unit,
  onOpenParty: () -> Unit,
) {
  Card(
    shape = RoundedCornerShape(24.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.84f))
  ) {
    Column(
      modifier = Modifier.padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The badge shows the merged count passed in from the screen, so it always matches the
      // number of rows below.
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        FavoriteBadge(count.toString())
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
          Text("本地灯效收藏", color = Color(0xFF2E214B), fontSize = 18.sp, fontWeight = FontWeight.Bold)
          Text(
            "读取灯控收藏和 Party 控台收藏。",
            color = Color(0xFF817699),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp,
          )
        }
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The three buttons share equal weight, so each takes a third of the row width whatever
        // the label length.
        FavoriteActionButton("刷新", Modifier.weight(1f)) { onRefresh() }
        FavoriteActionButton("灯光控制", Modifier.weight(1f)) { onOpenLightControl() }
        FavoriteActionButton("Party", Modifier.weight(1f)) { onOpenParty() }
      }
    }
  }
}

@Composable
internal fun FavoriteEmptyCard(
  onOpenLightControl: () -> Unit,
  onOpenParty: () -> Unit,
) {
  Card(
    shape = RoundedCornerShape(24.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.88f)),
    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.84f))
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(18.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      FavoriteLineIcon(modifier = Modifier.size(40.dp), color = YaoPurple)
      Text("暂无灯效收藏", color = Color(0xFF2E214B), fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Text(
        "在灯光控制页收藏灯效，或在 Party 房主控台收藏颜色后会出现在这里。",
        color = Color(0xFF817699),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
      )
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FavoriteActionButton("去灯控", Modifier.weight(1f)) { onOpenLightControl() }
        FavoriteActionButton("去 Party", Modifier.weight(1f)) { onOpenParty() }
      }
    }
  }
}

@Composable
internal fun FavoriteLightCard(item: FavoriteLightItem) {
  Card(
    shape = RoundedCornerShape(22.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.8f))
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(13.dp),
      horizontalArrangement = Arrangement.spacedBy(11.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The swatch is filled with the item's colour. For light-control entries that colour comes
      // from name matching, and for Party entries it comes from the parsed hex value.
      Box(
        modifier = Modifier
          .size(42.dp)
          .clip(CircleShape)
          .background(item.color)
          .border(1.dp, Color.White.copy(alpha = 0.8f), CircleShape)
      )
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(item.title, color = Color(0xFF2E214B), fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(item.detail, color = Color(0xFF817699), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
        // The meta line joins type and formatted time with " · "; when savedAt is null only the
        // type remains.
        Text(
          listOfNotNull(item.type, item.savedAt?.let { formatFavoriteTime(it) }).joinToString(" · "),
          color = YaoPurple,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold
        )
      }
    }
  }
}

@Composable
private fun FavoriteBadge(text: String) {
  Box(
    modifier = Modifier
      .size(48.dp)
      .clip(CircleShape)
      .background(YaoPurple.copy(alpha = 0.14f)),
    contentAlignment = Alignment.Center
  ) {
    Text(text, color = YaoPurple, fontSize = 18.sp, fontWeight = FontWeight.Black)
  }
}

@Composable
private fun FavoriteActionButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  // A 999dp corner radius far exceeds half of the 42dp height, so the ends render fully rounded at
  // any width.
  Box(
    modifier = modifier
      .height(42.dp)
      .clip(RoundedCornerShape(999.dp))
      .background(Color.White.copy(alpha = 0.92f))
      .border(1.dp, Color(0xFFE6DAF8), RoundedCornerShape(999.dp))
      .clickable { onClick() },
    contentAlignment = Alignment.Center
  ) {
    Text(text, color = Color(0xFF4B4167), fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }
}

@Composable
private fun FavoriteLineIcon(modifier: Modifier, color: Color) {
  Canvas(modifier = modifier) {
    // All geometry scales from the shorter side. For the 40dp icon used above: stroke 3.2dp, halo
    // radius 19.2dp, cross arms 16dp long, ring radius 7.2dp.
    val s = size.minDimension
    val stroke = s * 0.08f
    drawCircle(color.copy(alpha = 0.12f), radius = s * 0.48f, center = center)
    drawLine(color, Offset(s * 0.30f, s * 0.50f), Offset(s * 0.70f, s * 0.50f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(s * 0.50f, s * 0.30f), Offset(s * 0.50f, s * 0.70f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawCircle(color, radius = s * 0.18f, center = center, style = Stroke(width = stroke, cap = StrokeCap.Round))
  }
}

/**
 * Items without a timestamp sort as 0 and land at the end. The sort is stable, so ties keep
 * light-control first, then Party items in set iteration order, which SharedPreferences does not
 * fix.
 */
private fun loadFavoriteLightItems(context: Context): List<FavoriteLightItem> {
  val light = loadLightControlFavorite(context)
  val party = loadPartyColorFavorites(context)
  return (light + party).sortedByDescending { it.savedAt ?: 0L }
}

/**
 * Yields at most one item, because only the single "last_effect" key is read.
 */
private fun loadLightControlFavorite(context: Context): List<FavoriteLightItem> {
  val prefs = context.getSharedPreferences("light_effect_favorites", Context.MODE_PRIVATE)
  // Stored as "color|effect|brightness|speed"; brightness and speed are optional.
  val raw = prefs.getString("last_effect", null) ?: return emptyList()
  // Example: "X|Y|80|abc" splits into four parts, giving brightness 80 and speed null because
  // "abc" fails toIntOrNull. The detail then holds three segments. A value with no "|" gives one
  // part and is dropped.
  val parts = raw.split("|")
  if (parts.size < 2) return emptyList()
  val colorName = parts[0]
  val effectName = parts[1]
  val brightness = parts.getOrNull(2)?.toIntOrNull()
  val speed = parts.getOrNull(3)?.toIntOrNull()
  val detail = listOfNotNull(
    "颜色 $colorName",
    "效果 $effectName",
    brightness?.let { "亮度 $it" },
    speed?.let { "速度 $it" },
  ).joinToString(" · ")
  return listOf(
    FavoriteLightItem(
      title = "$colorName · $effectName",
      detail = detail,
      type = "灯光控制",
      color = colorForFavoriteName(colorName),
      savedAt = prefs.getLong("saved_at", 0L).takeIf { it > 0L },
    )
  )
}

private fun loadPartyColorFavorites(context: Context): List<FavoriteLightItem> {
  // The returned set may be null on the platform side, and orEmpty on the next line turns that
  // into an empty list.
  val raw = context.getSharedPreferences("belnefen_party_favorite_colors", Context.MODE_PRIVATE).getStringSet("colors", emptySet())
  // Each string is parsed on its own; runCatching plus mapNotNull silently skips any entry that is
  // not valid JSON, so one bad entry does not hide the rest.
  return raw.orEmpty().mapNotNull { text ->
    runCatching {
      val item = JSONObject(text)
      // optString yields an empty string for absent keys, and ifBlank substitutes a default. Every
      // item therefore gets a title, a hex string and a room label even from a bare "{}".
      val name = item.optString("name").ifBlank { "Party 收藏色" }
      val hex = item.optString("hex").ifBlank { "#8B5CF6" }
      val roomId = item.optString("roomId").ifBlank { "未知房间" }
      FavoriteLightItem(
        title = name,
        detail = "$hex · 房间 $roomId",
        type = "Party 控台",
        color = colorFromHex(hex),
        savedAt = item.optLong("savedAt").takeIf { it > 0L },
      )
    }.getOrNull()
  }
}

/**
 * Checks run top to bottom and the first matching character wins, so a name containing characters
 * from two branches takes the earlier branch's colour.
 */
private fun colorForFavoriteName(name: String): Color = when {
  name.contains("粉") -> Color(0xFFFF5FA2)
  name.contains("蓝") || name.contains("青") -> Color(0xFF22D3EE)
  name.contains("白") -> Color.White
  else -> Color(0xFF7C3AED)
}

/**
 * Example: "#1A2B3C" is cleaned to "1A2B3C" and parsed to 0x1A2B3C, giving red 26, green 43 and
 * blue 60. Alpha is left at the constructor's default of 255.
 */
private fun colorFromHex(hex: String): Color {
  val cleaned = hex.trim().removePrefix("#")
  // Only exactly six hex digits are accepted. Three-digit, eight-digit (with alpha) or non-hex
  // input all fall through to the fixed fallback colour.
  val value = if (cleaned.length == 6) cleaned.toLongOrNull(16) else null
  if (value == null) return Color(0xFF8B5CF6)
  return Color(
    red = ((value shr 16) and 0xFF).toInt(),
    green = ((value shr 8) and 0xFF).toInt(),
    blue = (value and 0xFF).toInt(),
  )
}

/**
 * A new formatter is built per call, using the device's default time zone. The pattern has no
 * year, so entries from different years with the same month, day and time display identically.
 */
private fun formatFavoriteTime(value: Long): String =
  SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(value))
