/*
 * Predicate that accepts only Compose DialogWindowProvider instances, never null.
 */
package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.ui.window.DialogWindowProvider

object DialogWindowProviderFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DialogWindowProvider
}
