/*
 * Three icon kinds, with ordinals in declaration order: Light, Toolbox, Profile.
 */
package com.belnefen.lightcontrol

internal enum class BottomTabIcon {
    Light,
    Toolbox,
    Profile,
}
