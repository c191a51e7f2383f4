package com.pelmera.explore;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int effect2=0x7f020001;
        public static final int effect_cherry_blossoms=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int ouya_icon=0x7f020004;
        public static final int texture_gui=0x7f020005;
    }
    public static final class string {
        public static final int app_name=0x7f030001;
        public static final int author=0x7f030002;
        public static final int button_label_3d=0x7f030005;
        public static final int button_label_exit=0x7f030006;
        public static final int button_label_leave_level=0x7f030007;
        public static final int button_label_reset_confirm=0x7f03000e;
        public static final int button_label_reset_levels=0x7f03000d;
        public static final int button_label_scroll_main_settings=0x7f03000b;
        public static final int button_label_scroll_main_story=0x7f03000a;
        public static final int button_label_scroll_settings=0x7f03000c;
        public static final int button_label_scroll_story=0x7f030009;
        public static final int button_label_select_level=0x7f030004;
        public static final int button_label_solve=0x7f030008;
        public static final int game_help_1=0x7f030037;
        public static final int message_acid_prevented=0x7f030024;
        public static final int message_antidote=0x7f030029;
        public static final int message_armor=0x7f030026;
        public static final int message_armor_needed=0x7f030025;
        public static final int message_axe=0x7f03002e;
        public static final int message_axe_needed=0x7f03002f;
        public static final int message_common=0x7f03001f;
        public static final int message_door_unlocked=0x7f030031;
        public static final int message_food=0x7f03001e;
        public static final int message_game_over=0x7f030036;
        public static final int message_gems=0x7f030035;
        public static final int message_key=0x7f030033;
        public static final int message_key_needed=0x7f030032;
        public static final int message_map=0x7f030023;
        public static final int message_mushroom=0x7f030027;
        public static final int message_passage_cleared=0x7f030030;
        public static final int message_poison=0x7f030028;
        public static final int message_rare=0x7f030021;
        public static final int message_revive=0x7f030034;
        public static final int message_seal_breaker_needed=0x7f03002c;
        public static final int message_seal_broken=0x7f03002d;
        public static final int message_skill_undead_endurance=0x7f03001c;
        public static final int message_spell=0x7f03002b;
        public static final int message_torch=0x7f03002a;
        public static final int message_treasure_chest=0x7f030022;
        public static final int message_treasure_chest_locked=0x7f03001d;
        public static final int message_uncommon=0x7f030020;
        public static final int skill_bargain=0x7f030011;
        public static final int skill_flying_spirit=0x7f030017;
        public static final int skill_health_per_food=0x7f030010;
        public static final int skill_lock_picking=0x7f030016;
        public static final int skill_mapping_skill=0x7f030018;
        public static final int skill_mushroom_resistance=0x7f030014;
        public static final int skill_poison_resistance=0x7f030013;
        public static final int skill_smell_mapper=0x7f030019;
        public static final int skill_starting_food=0x7f03000f;
        public static final int skill_strong_arm=0x7f03001b;
        public static final int skill_thick_skin=0x7f030012;
        public static final int skill_undead_endurance=0x7f030015;
        public static final int skill_visionary=0x7f03001a;
        public static final int title=0x7f030000;
        public static final int website=0x7f030003;
    }
    public static final class array {
        public static final int button_label_type=0x7f040000;
        public static final int credits=0x7f040001;
        public static final int crosses_extra_text=0x7f040002;
    }
}
