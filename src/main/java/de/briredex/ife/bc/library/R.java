package de.briredex.ife.bc.library;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131558411;
        public static final int TextAppearance_Compat_Notification_Info = 2131558412;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558413;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558414;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558415;
        public static final int TextAppearance_Compat_Notification_Media = 2131558416;
        public static final int TextAppearance_Compat_Notification_Time = 2131558417;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558418;
        public static final int TextAppearance_Compat_Notification_Title = 2131558419;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558420;
        public static final int Widget_Compat_NotificationActionContainer = 2131558424;
        public static final int Widget_Compat_NotificationActionText = 2131558425;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 2131493258;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FontFamily = new int[]{
                2130837529, 2130837530, 2130837531, 2130837532, 2130837533, 2130837534
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130837528, 2130837535, 2130837536, 2130837537, 2130837580};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131296370;
        public static final int notification_action_tombstone = 2131296371;
        public static final int notification_media_action = 2131296372;
        public static final int notification_media_cancel_action = 2131296373;
        public static final int notification_template_big_media = 2131296374;
        public static final int notification_template_big_media_custom = 2131296375;
        public static final int notification_template_big_media_narrow = 2131296376;
        public static final int notification_template_big_media_narrow_custom = 2131296377;
        public static final int notification_template_custom_big = 2131296378;
        public static final int notification_template_icon_group = 2131296379;
        public static final int notification_template_lines_media = 2131296380;
        public static final int notification_template_media = 2131296381;
        public static final int notification_template_media_custom = 2131296382;
        public static final int notification_template_part_chronometer = 2131296383;
        public static final int notification_template_part_time = 2131296384;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131230745;
        public static final int cancel_button_image_alpha = 2131230721;
    }

    public static final class id {
        private id() {}

        public static final int forever = 2131165362;
        public static final int blocking = 2131165250;
        public static final int async = 2131165213;
        public static final int right_side = 2131165569;
        public static final int notification_main_column = 2131165475;
        public static final int notification_main_column_container = 2131165476;
        public static final int right_icon = 2131165568;
        public static final int notification_background = 2131165474;
        public static final int action_divider = 2131165202;
        public static final int chronometer = 2131165296;
        public static final int normal = 2131165473;
        public static final int status_bar_latest_event_content = 2131165688;
        public static final int media_actions = 2131165440;
        public static final int line1 = 2131165401;
        public static final int line3 = 2131165402;
        public static final int text2 = 2131165729;
        public static final int text = 2131165728;
        public static final int cancel_action = 2131165265;

        public static final int icon_group = 2131165377;
        public static final int action_container = 2131165201;
        public static final int action0 = 2131165200;
        public static final int action_text = 2131165204;
        public static final int icon = 2131165376;
        public static final int time = 2131165734;
        public static final int title = 2131165735;
        public static final int info = 2131165381;
        public static final int end_padder = 2131165340;
        public static final int italic = 2131165383;

        public static final int actions = 2131165205;
        public static final int action_image = 2131165203;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131099709;
        public static final int notification_bg = 2131099710;
        public static final int notification_bg_low = 2131099711;
        public static final int notification_bg_low_normal = 2131099712;
        public static final int notification_bg_low_pressed = 2131099713;
        public static final int notification_bg_normal = 2131099714;
        public static final int notification_bg_normal_pressed = 2131099715;
        public static final int notification_icon_background = 2131099716;
        public static final int notification_template_icon_bg = 2131099717;
        public static final int notification_template_icon_low_bg = 2131099718;
        public static final int notification_tile_bg = 2131099719;
        public static final int notify_panel_notification_icon_bg = 2131099720;

        public static final int wheel_val;

        static {
            wheel_val = 2131099873;
        }
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131034130;
        public static final int compat_button_inset_vertical_material = 2131034131;
        public static final int compat_button_padding_horizontal_material = 2131034132;
        public static final int compat_button_padding_vertical_material = 2131034133;
        public static final int compat_control_corner_material = 2131034134;
        public static final int notification_action_icon_size = 2131034198;
        public static final int notification_action_text_size = 2131034199;
        public static final int notification_big_circle_margin = 2131034200;
        public static final int notification_content_margin_start = 2131034201;
        public static final int notification_large_icon_height = 2131034202;
        public static final int notification_large_icon_width = 2131034203;
        public static final int notification_main_column_padding_top = 2131034204;
        public static final int notification_media_narrow_margin = 2131034205;
        public static final int notification_right_icon_size = 2131034206;
        public static final int notification_right_side_padding_top = 2131034207;
        public static final int notification_small_icon_background_padding = 2131034208;
        public static final int notification_small_icon_size_as_large = 2131034209;
        public static final int notification_subtext_size = 2131034210;
        public static final int notification_top_pad = 2131034211;
        public static final int notification_top_pad_large_text = 2131034212;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2130968630;
        public static final int notification_icon_bg_color = 2130968631;
        public static final int notification_material_background_media_default_color = 2130968632;
        public static final int primary_text_default_material_dark = 2130968635;
        public static final int ripple_material_light = 2130968636;
        public static final int secondary_text_default_material_dark = 2130968640;
        public static final int secondary_text_default_material_light = 2130968641;
    }

    public static final class attr {
        private attr() {}

        public static final int font = 2130837528;
        public static final int fontProviderAuthority = 2130837529;
        public static final int fontProviderCerts = 2130837530;
        public static final int fontProviderFetchStrategy = 2130837531;
        public static final int fontProviderFetchTimeout = 2130837532;
        public static final int fontProviderPackage = 2130837533;
        public static final int fontProviderQuery = 2130837534;
        public static final int fontStyle = 2130837535;

        public static final int fontWeight = 2130837537;
    }
}
