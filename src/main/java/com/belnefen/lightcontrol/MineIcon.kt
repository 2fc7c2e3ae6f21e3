/*
 * Names the icons used by the Profile tab's service rows.
 */
package com.belnefen.lightcontrol

enum class MineIcon {
    Phone, Diamond, Home, Help, Edit, Calendar, DocumentStack,
    Copy, Lock, Settings, Crown, User, Spark, Gift,
    ArrowSwitch, Bell, Wand, Close, Flag, Shield,
}
