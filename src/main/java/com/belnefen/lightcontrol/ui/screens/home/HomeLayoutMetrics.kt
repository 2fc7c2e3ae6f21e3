/*
 * Computes home card dimensions from an available area, and builds portrait and landscape variants
 * from one window size so both crops can be sized whatever the current orientation.
 */
@file:JvmName("HomeLayoutMetricsKt")

package com.belnefen.lightcontrol.ui.screens.home

fun homeCardLayout(width: Float, height: Float): HomeCardLayout {
    val padding = 48f
    val spacing = 20f
    val bottom = 104f
    val systemSafeArea = 74f
    val availableHeight = (height - padding - spacing - bottom - systemSafeArea).coerceAtLeast(1f)
    // Scale follows the tighter of width/430 and availableHeight/520 and is held within 0.84 to 1;
    // for 390×844, available height is 598 and the ratios are 0.907 and 1.15, so scale is 0.907
    // and feature is 94.3.
    val scale = minOf(1f, maxOf(0.84f, minOf(width / 430f, availableHeight / 520f)))
    val feature = 104f * scale
    val cardWidth = (width - 34).coerceAtLeast(1f)
    // Card height subtracts the feature height instead of the bottom reserve and never drops below
    // 340; the 390×844 example gives 607.7.
    val cardHeight = (height - padding - spacing - feature - systemSafeArea).coerceAtLeast(340f)
    return HomeCardLayout(cardWidth, cardHeight, scale, feature)
}

fun homeCropLayouts(
    windowWidth: Float,
    windowHeight: Float,
    horizontalInsets: Float,
    verticalInsets: Float
): Pair<HomeCardLayout, HomeCardLayout> {
    // The short and long window sides are taken first, so swapped window dimensions give the same
    // pair; landscape then uses the long side as its width.
    val portraitWidth = minOf(windowWidth, windowHeight)
    val portraitHeight = maxOf(windowWidth, windowHeight)
    val portrait = homeCardLayout((portraitWidth - horizontalInsets).coerceAtLeast(1f), (portraitHeight - verticalInsets).coerceAtLeast(1f))
    val landscape = homeCardLayout((portraitHeight - horizontalInsets).coerceAtLeast(1f), (portraitWidth - verticalInsets).coerceAtLeast(1f))
    return portrait to landscape
}
