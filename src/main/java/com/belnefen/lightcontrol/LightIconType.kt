/*
 * Names the icons the light-control screens can draw.
 */
package com.belnefen.lightcontrol

enum class LightIconType {
    Back, ChevronUp, ChevronDown, Check, Info, Search, Switch, Sync, Broadcast,
    Sun, Speed, Palette, Sparkle, Music, Mic, Power, Star, Clock, Structure,
    Circle, Shield, Image, Wand, Restore, Gear, CloseCircle,
}
