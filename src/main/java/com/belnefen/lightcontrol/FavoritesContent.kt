/*
 * Renders the light-effect favorites screen as one Compose column. It shows a header card, then
 * one of three states: a load-error panel with a retry button, an empty-state hint, or the saved
 * favorites in two-column rows. Below that come recommended effects that can be saved, and a fixed
 * list of usage notes. All state arrives as caller-owned MutableState holders: the branches read
 * them, and the click handlers write them, which triggers recomposition. LightFavoriteStore is the
 * persistence source, where load replaces the whole list and add stores a recommendation before a
 * reload.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every handler sets feedbackTitle and feedback together as a pair. legacyModeJson receives a
 * favorite's serialized JSON in place of calling onApply when that favorite carries the legacy
 * mode marker.
 */
@Composable
internal fun FavoritesContent(
    scheme: ColorScheme,
    loadError: MutableState<String?>,
    favorites: MutableState<List<SavedLightFavorite>>,
    store: LightFavoriteStore,
    legacyModeJson: MutableState<String?>,
    onApply: (SavedLightFavorite) -> Unit,
    feedbackTitle: MutableState<String>,
    feedback: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(scheme.surface)
                .border(1.dp, scheme.outlineVariant.copy(alpha = 0.72f), RoundedCornerShape(24.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                modifier = Modifier.size(58.dp).background(
                    Brush.linearGradient(listOf(scheme.primary, scheme.tertiary.copy(alpha = 0.82f))),
                    CircleShape
                ),
                contentAlignment = Alignment.Center
            ) { FavoriteSymbol("bookmark", Modifier.size(24.dp), Color.White) }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("灯效资产管理中心", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The subtitle depends only on loadError, not on the list. For example, three
                // stored favorites give a count of 3, but any non-null error switches to the
                // "cannot read" text even if a list is still held.
                Text(
                    if (loadError.value == null) "已收藏 ${favorites.value.size} 组灯效，可用于快速应用和管理。" else "本机记录暂时无法读取，原收藏已保留。",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ink.copy(alpha = 0.58f)
                )
            }
        }

        // The error check comes before the emptiness check. A failed load with an empty list
        // therefore shows the retry panel, not the empty-state hint.
        if (loadError.value != null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("收藏暂时无法读取", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(loadError.value.orEmpty(), fontSize = 14.sp, color = ink.copy(alpha = 0.62f))
                // Retry wraps store.load in runCatching. On success it replaces the list first and
                // then clears the error, which drops the screen out of this branch. On failure it
                // keeps the current list and replaces the error text, with a default when the
                // exception has no message.
                TextButton(
                    onClick = {
                        runCatching { store.load() }
                            .onSuccess { favorites.value = it; loadError.value = null }
                            .onFailure { loadError.value = it.message ?: "读取失败，请重试" }
                    },
                    content = { Text("重试") }
                )
            }
        } else if (favorites.value.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier.size(116.dp).background(scheme.primary.copy(alpha = 0.08f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    LightLineIcon(LightIconType.Star, Modifier.size(70.dp), scheme.primary)
                }
                Text("还没有收藏灯效", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "在灯光控制页长按右上角星标，可将当前颜色、亮度、速度、模式和特效参数保存在本机。",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    color = ink.copy(alpha = 0.62f)
                )
            }
        } else {
            FavoriteSectionTitle("我的收藏灯效", "这里读取本机真实保存的灯效记录")
            // chunked(2) groups favorites into rows of at most two. For example, five favorites
            // become rows of 2, 2 and 1.
            favorites.value.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The legacy marker is matched by exact string equality on mode. Only matching
                    // favorites are diverted to legacyModeJson; all others go to onApply.
                    row.forEach { favorite ->
                        LightFavoriteCard(
                            item = favorite,
                            primary = "应用灯效",
                            onPrimary = {
                                if (favorite.mode == "旧版未记录模式") legacyModeJson.value = favorite.json().toString()
                                else onApply(favorite)
                            },
                            onShare = {
                                feedbackTitle.value = "分享灯效"; feedback.value = "「${favorite.title}」已是本机收藏记录，可在当前设备上快速恢复使用。"
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // For a one-card row, such as the fifth of five, a Spacer with the same weight
                    // keeps the lone card at half width instead of stretching it across the row.
                    if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
        }

        FavoriteSectionTitle("推荐灯效", "可直接保存到本机收藏灯效")
        // Recommendations render after whichever branch ran above, so they stay usable even while
        // the error panel is shown.
        SavedLightFavorite.recommendations.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { favorite ->
                    LightFavoriteCard(
                        item = favorite,
                        primary = "保存推荐",
                        onPrimary = {
                            runCatching {
                                // Each statement runs only if the previous one did not throw. If
                                // add or load throws, the rest of the block is skipped and only
                                // the failure feedback is written.
                                store.add(favorite)
                                // The list is reloaded from the store rather than appended
                                // locally, so the screen shows exactly what was persisted.
                                favorites.value = store.load()
                                // A successful add-and-reload proves the store is readable again,
                                // so clearing the error here also removes the retry panel.
                                loadError.value = null
                                feedbackTitle.value = "已保存到本机"; feedback.value = "「${favorite.title}」已加入本机收藏灯效。"
                            }.onFailure { error ->
                                feedbackTitle.value = "保存失败"; feedback.value = error.message ?: "保存失败"
                            }
                        },
                        onShare = {
                            feedbackTitle.value = "推荐灯效"; feedback.value = "保存后会加入本机收藏灯效。"
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        FavoriteSectionTitle("收藏说明", "收藏保存在这台手机，应用到设备沿用灯控入口")
        // These fixed title-to-detail pairs are destructured in the loop, and each pair renders as
        // one note row with a check icon.
        listOf(
            "保存当前灯效" to "在灯光控制页长按右上角星标，保存颜色、亮度、速度、模式和特效类型。",
            "应用已存参数" to "连接兼容设备后，可恢复已保存的颜色和特效参数。",
            "律动参数" to "回填后，请在律动页手动启动麦克风实时控制。",
            "分享准备" to "整理好灯效参数，方便后续分享给其他手机。"
        ).forEach { (title, detail) ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(scheme.surface).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                LightLineIcon(LightIconType.Check, Modifier.size(16.dp), scheme.primary)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(detail, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink.copy(alpha = 0.58f))
                }
            }
        }
    }
}
