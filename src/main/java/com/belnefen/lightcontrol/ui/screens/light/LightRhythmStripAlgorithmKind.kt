/*
 * Defines the fixed set of rhythm algorithms for a strip light and the Chinese text that goes with
 * each one. Every constant carries a display title through its constructor. A matching
 * one-sentence effect description is picked by a `when` over the same constants. The title is
 * stored in each entry, while the description is worked out again on every read.
 */
package com.belnefen.lightcontrol.ui.screens.light

/** 条形灯音乐节奏算法 */
enum class LightRhythmStripAlgorithmKind(val title: String) {
    /**
     * Declaration order sets each entry's ordinal and its place in `entries`, so reordering the
     * list changes both.
     */
    AgcPulse("AGC 脉冲"),

    VuMeter("VU 电平"),

    PeakStrobe("峰值闪烁"),

    BeatFlash("节拍闪白"),

    BassKick("低频踢鼓"),

    SpectrumBands("频带色条"),

    ScrollEnergy("能量滚动"),

    CenterBurst("中心爆发"),

    ColorCycle("能量变色"),

    QuietBoost("弱声增强"),

    FireFlicker("火焰跳动"),

    GlitterPop("星点爆闪"),

    RainbowBass("低频彩虹"),

    WhiteSpark("白色火花"),

    PurpleComet("紫色彗星"),

    ReverseComet("反向彗星"),

    DualSweep("双向扫光"),

    BreathingBeat("节拍呼吸"),

    Heartbeat("心跳脉冲"),

    Ripple("声音波纹"),

    Chase("追逐灯"),

    TheaterChase("剧场追逐"),

    LavaLamp("熔岩流动"),

    Confetti("彩点散落"),

    PlasmaWave("等离子波"),

    LowMidHighFlash("三频闪"),

    HighHatSpark("高频火星"),

    BassToWhite("低频冲白"),

    SoftAurora("柔光极光"),

    HardCut("硬切闪烁"),

    /**
     * The semicolon closes the constant list so that members can follow in the enum body.
     */
    ;

    /** 算法效果的单句说明。 */
    val effectDescription: String
        get() =
            when (this) {
                // This `when` has no `else` branch, so adding a constant without a branch here
                // fails to compile instead of falling back to a default text.
                AgcPulse -> "随声音强弱整体明暗起伏"
                VuMeter -> "音量越大，点亮的灯珠越多"
                PeakStrobe -> "突出声音突然变强时的闪光"
                BeatFlash -> "在节拍处切换强调色并闪亮"
                BassKick -> "突出低音和鼓点的亮度冲击"
                SpectrumBands -> "低中高频分别驱动不同色条"
                ScrollEnergy -> "声音化为带拖尾的流动光带"
                CenterBurst -> "随音量从中心向两侧扩展"
                ColorCycle -> "颜色流转，亮度跟随声音"
                QuietBoost -> "让较轻的声音也有明显变化"
                FireFlicker -> "随声音呈现火焰般的跳动"
                GlitterPop -> "随节奏闪现零星亮点"
                RainbowBass -> "低音推动彩虹色变化"
                WhiteSpark -> "短促火花突出声音变化"
                PurpleComet -> "带拖尾的彗星随声音移动"
                ReverseComet -> "彗星光点向反方向移动"
                DualSweep -> "两束光沿相反方向扫动"
                BreathingBeat -> "随节奏柔和变亮再变暗"
                Heartbeat -> "呈现心跳般的成组脉冲"
                Ripple -> "声音推动波纹沿灯珠扩散"
                Chase -> "亮点沿灯珠连续追逐"
                TheaterChase -> "间隔亮点分组轮流移动"
                LavaLamp -> "柔和色块缓慢流动交融"
                Confetti -> "彩色亮点随声音散落"
                PlasmaWave -> "多层彩色波纹叠加流动"
                LowMidHighFlash -> "低中高频各自带动一种颜色"
                HighHatSpark -> "突出高频细碎的闪光"
                BassToWhite -> "低音推动颜色冲向强调色"
                SoftAurora -> "柔和渐变光带随声音起伏"
                HardCut -> "声音达到阈值时快速明暗切换"
            }
}
