package com.belnefen.lightcontrol

/**
 * File-private, so only this file can use these button icons.
 */
private enum class HomeButtonIcon { Grid, Chevron, Switch }
