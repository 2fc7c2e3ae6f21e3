/*
 * Bundles the display text, icon and link flag for one points rule.
 */
package com.belnefen.lightcontrol

data class PointsRuleUi(
    val title: String,
    val detail: String,
    val points: String,
    val status: String,
    val icon: MineIcon,
    val linked: Boolean,
)
