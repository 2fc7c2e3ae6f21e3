/*
 * Names the three icon kinds that a home button can show.
 */
package com.belnefen.lightcontrol

internal enum class HomeButtonIcon { Grid, Chevron, Switch }
