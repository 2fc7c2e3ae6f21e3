/*
 * Enum of four party-list filters, each carrying its display label.
 */
package com.belnefen.lightcontrol

enum class R68PartyFilter(val label: String) {
    Mine("我的创建"), Latest("最新创建"), MostPeople("最多人数"), RecentActive("最近活跃")
}
