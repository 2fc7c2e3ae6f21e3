package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Main screen's bottom tabs; a tab's ordinal is its index in the root's selected tab. */
internal enum class AppTab(val item: TabItem) {
    Light(TabItem("灯光", BottomTabIcon.Light)),
    Toolbox(TabItem("工具箱", BottomTabIcon.Toolbox)),
    Profile(TabItem("我的", BottomTabIcon.Profile)),
}

/**
 * The root's bottom bar: one item per AppTab; a tap selects its tab. Its measured height goes to
 * heightDelegate so that the tabs' content can keep clear of it; extra is the system navigation
 * bar's height in dp, kept free below the items.
 */
@Composable
internal fun RootBottomBar(selectedTab: MutableIntState, heightDelegate: MutableState<Dp>, density: Density, extra: Float) {
    Row(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .padding(top = 8.dp, bottom = 8.dp + extra.dp)
            .onSizeChanged { heightDelegate.value = with(density) { it.height.toDp() } },
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        AppTab.entries.forEach { tab ->
            val selected = selectedTab.intValue == tab.ordinal
            val tint = if (selected) yaoPurple else Muted
            Column(
                Modifier.selectable(selected, role = Role.Tab) { selectedTab.intValue = tab.ordinal }.padding(horizontal = 18.dp, vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val icon = Modifier.size(24.dp)
                when (tab.item.icon) {
                    BottomTabIcon.Light -> LightLineIcon(LightIconType.Sun, icon, tint)
                    BottomTabIcon.Toolbox -> DeviceLineIcon(DeviceIconType.PackageBox, icon, tint)
                    BottomTabIcon.Profile -> MineLineIcon(MineIcon.User, icon, tint)
                }
                Text(tab.item.title, color = tint, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}
