package com.belnefen.lightcontrol.ydp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small state accessors for the effect panel and the handlers that choose a category and save a favourite effect.
fun effectPanelState(state: State<YdpState>) = state.value
private fun effectPanelCategory(categoryState: MutableState<String>) = categoryState.value
private fun setEffectPanelCategory(categoryState: MutableState<String>, value: String) {
    categoryState.value = value
}
fun effectPanelPending(pendingState: MutableState<String>) = pendingState.value
fun setEffectPanelPending(pendingState: MutableState<String>, value: String) {
    pendingState.value = value
}
fun effectPanelSelected(selectedState: MutableState<String>) = selectedState.value
fun setEffectPanelSelected(selectedState: MutableState<String>, value: String) {
    selectedState.value = value
}
private fun effectPanelHoldUntil(holdUntilState: MutableLongState) = holdUntilState.longValue
fun setEffectPanelHoldUntil(holdUntilState: MutableLongState, value: Long) {
    holdUntilState.longValue = value
}
private fun effectPanelSaved(savedState: MutableState<String>) = savedState.value
private fun setEffectPanelSaved(savedState: MutableState<String>, value: String) {
    savedState.value = value
}
private fun selectCategoryAction(title: String, categoryState: MutableState<String>) {
    setEffectPanelCategory(categoryState, title)
}
private fun saveFavoriteAction(
    saveFavorite: (String, String) -> Unit,
    selectedState: MutableState<String>,
    savedState: MutableState<String>
) {
    // Only the first effect whose kind equals the selected kind is used, so a duplicate kind
    // always resolves to the earlier entry.
    val effect = ydpEffects.firstOrNull { it.kind == effectPanelSelected(selectedState) }
    // With no matching effect, the raw kind string doubles as the favourite's name.
    val name = effect?.title ?: effectPanelSelected(selectedState)
    saveFavorite(name, effectPanelSelected(selectedState))
    // Stores the kind, not the title, and runs only after saveFavorite returns; if that throws,
    // the saved value stays unchanged.
    setEffectPanelSaved(savedState, effectPanelSelected(selectedState))
}
