package com.belnefen.lightcontrol;

/**
 * 应用资源索引。
 *
 * <p>这里集中列出图片、样式、XML 和文案资源 ID。</p>
 */
public final class R {

    private R() {
    }

    /**
     * 图片资源索引。
     *
     * <p>提供设备头像、首页海报、工具图标和预设氛围图的资源 ID。</p>
     */
    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int color_wheel = 2130968577;
        public static int color_wheel_selector = 2130968578;
        public static int concert_dream_hero_v20260505 = 2130968579;
        public static int device_avatar_blue = 2130968580;
        public static int device_avatar_crystal = 2130968581;
        public static int device_avatar_gold = 2130968582;
        public static int device_avatar_nebula = 2130968583;
        public static int device_avatar_pink = 2130968584;
        public static int device_avatar_purple = 2130968585;
        public static int device_avatar_ribbon = 2130968586;
        public static int device_avatar_stage = 2130968587;
        public static int device_transmitter = 2130968588;
        public static int device_type_bracelet = 2130968589;
        public static int device_type_generic = 2130968590;
        public static int device_type_heart = 2130968591;
        public static int device_type_lightstick = 2130968592;
        public static int device_type_transmitter = 2130968593;
        public static int effect_sparkles = 2130968594;
        public static int glowing_lightstick = 2130968595;
        public static int home_concert_bg = 2130968596;
        public static int home_party_bg = 2130968597;
        public static int mine_audio_pool_teaser_v20260506 = 2130968604;
        public static int mine_member_card_bg = 2130968605;
        public static int party_cover_luna = 2130968619;
        public static int party_hero_stage = 2130968620;
        public static int player_record_disc = 2130968621;
        public static int scene_blossom = 2130968622;
        public static int scene_rain = 2130968623;
        public static int scene_sunset = 2130968624;
        public static int scene_titan = 2130968625;
        public static int studio_lightstick = 2130968626;
        public static int tool_light_player = 2130968627;
        public static int tool_light_studio = 2130968628;
        public static int tool_transmitter = 2130968629;
        public static int toolbox_detail_broadcast = 2130968630;
        public static int toolbox_detail_light_effects = 2130968631;
        public static int toolbox_hero_pcb = 2130968632;
        public static int toolbox_hero_belnefen_intro = 2130968633;
        public static int vip_silk_bg = 2130968634;
        public static int belnefen_brand_title = 2130968635;
        public static int ydp_audio_energy_rise = 2130968636;
        public static int ydp_audio_resonant_rings = 2130968637;
        public static int ydp_audio_roman_heartbeat = 2130968638;
        public static int ydp_audio_star_resonance = 2130968639;
        public static int ydp_audio_wave_relay = 2130968640;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_Belnefen = 2131296266;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;
        public static int icon_open_mixer = 2131230722;
        public static int action_cancel = 2131230723;

        private string() {
        }
    }

    public static final class xml {
        public static int app_update_paths = 2131427328;
        public static int backup_rules = 2131427329;
        public static int data_extraction_rules = 2131427330;
        public static int studio_share_paths = 2131427331;

        private xml() {
        }
    }
}
