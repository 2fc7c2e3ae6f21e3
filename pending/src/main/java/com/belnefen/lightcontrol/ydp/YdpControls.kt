package com.belnefen.lightcontrol.ydp

import androidx.compose.runtime.compositionLocalOf
import com.belnefen.lightcontrol.R

// Composition locals for the YDP session and the rhythm session, along with the fixed lists of light effects and audio effects.
val LocalYdpSession = compositionLocalOf<YdpSession?> { null }

/**
 * Same type as LocalYdpSession and also null by default, so readers must handle a missing provider
 * before using either session.
 */
val LocalYdpRhythmSession = compositionLocalOf<YdpSession?> { null }

/**
 * The first string repeats across two entries, so only the second string tells entries apart here.
 */
val ydpEffects = listOf(
    YdpEffect("激光呼吸", "laser-breath", "罗曼心跳"),
    YdpEffect("心电蓄能", "cardio", "罗曼心跳"),
    YdpEffect("罗曼微光", "romance", "罗曼心跳"),
    YdpEffect("罗曼微光", "factory-fade", "罗曼心跳"),
    YdpEffect("心动讯号", "factory-signal-breath", "罗曼心跳"),
    YdpEffect("明日跃迁", "surface-sprint", "能量光波"),
    YdpEffect("冷焰粉心激光", "laser", "能量光波"),
    YdpEffect("暖星呼唤", "factory-signal", "能量光波"),
    YdpEffect("明日光波", "chapter", "明日重生"),
    YdpEffect("遗世光谱", "spectrum", "明日重生"),
    YdpEffect("破晓信标", "dawn", "明日重生"),
    YdpEffect("银河频率", "galaxy", "明日重生"),
)

/**
 * Unlike ydpEffects, the key string comes first, followed by the display name and description.
 */
val ydpAudioEffects = listOf(
    YdpAudioEffect("roman-heartbeat", "罗曼心搏", "声音起伏，双面心跳", R.drawable.ydp_audio_roman_heartbeat),
    YdpAudioEffect("energy-rise", "能量攀升", "音量越大，点亮越多", R.drawable.ydp_audio_energy_rise),
    YdpAudioEffect("resonant-rings", "同频回响", "声起成环，双面回响", R.drawable.ydp_audio_resonant_rings),
    YdpAudioEffect("wave-relay", "光波接力", "强音触发，分区接力", R.drawable.ydp_audio_wave_relay),
    YdpAudioEffect("star-resonance", "星海共鸣", "随声闪耀，星点浮现", R.drawable.ydp_audio_star_resonance),
)
