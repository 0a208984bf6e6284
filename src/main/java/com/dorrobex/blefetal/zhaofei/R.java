package com.dorrobex.blefetal.zhaofei;

/**
 * resources
 */
public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 0x7f020001;
        public static final int fontProviderAuthority = 0x7f020002;
        public static final int fontProviderCerts = 0x7f020003;
        public static final int fontProviderFetchStrategy = 0x7f020004;
        public static final int fontProviderFetchTimeout = 0x7f020005;
        public static final int fontProviderPackage = 0x7f020006;
        public static final int fontProviderQuery = 0x7f020007;
        public static final int fontStyle = 0x7f020008;
        public static final int fontWeight = 0x7f020009;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 0x7f040000;
        public static final int notification_icon_bg_color = 0x7f040001;
        public static final int notification_material_background_media_default_color = 0x7f040002;
        public static final int primary_text_default_material_dark = 0x7f040003;
        public static final int ripple_material_light = 0x7f040004;
        public static final int secondary_text_default_material_dark = 0x7f040005;
        public static final int secondary_text_default_material_light = 0x7f040006;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 0x7f050000;
        public static final int compat_button_inset_vertical_material = 0x7f050001;
        public static final int compat_button_padding_horizontal_material = 0x7f050002;
        public static final int compat_button_padding_vertical_material = 0x7f050003;
        public static final int compat_control_corner_material = 0x7f050004;
        public static final int notification_action_icon_size = 0x7f050005;
        public static final int notification_action_text_size = 0x7f050006;
        public static final int notification_big_circle_margin = 0x7f050007;
        public static final int notification_content_margin_start = 0x7f050008;
        public static final int notification_large_icon_height = 0x7f050009;
        public static final int notification_large_icon_width = 0x7f05000a;
        public static final int notification_main_column_padding_top = 0x7f05000b;
        public static final int notification_media_narrow_margin = 0x7f05000c;
        public static final int notification_right_icon_size = 0x7f05000d;
        public static final int notification_right_side_padding_top = 0x7f05000e;
        public static final int notification_small_icon_background_padding = 0x7f05000f;
        public static final int notification_small_icon_size_as_large = 0x7f050010;
        public static final int notification_subtext_size = 0x7f050011;
        public static final int notification_top_pad = 0x7f050012;
        public static final int notification_top_pad_large_text = 0x7f050013;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 0x7f060048;
        public static final int notification_bg = 0x7f060049;
        public static final int notification_bg_low = 0x7f06004a;
        public static final int notification_bg_low_normal = 0x7f06004b;
        public static final int notification_bg_low_pressed = 0x7f06004c;
        public static final int notification_bg_normal = 0x7f06004d;
        public static final int notification_bg_normal_pressed = 0x7f06004e;
        public static final int notification_icon_background = 0x7f06004f;
        public static final int notification_template_icon_bg = 0x7f060050;
        public static final int notification_template_icon_low_bg = 0x7f060051;
        public static final int notification_tile_bg = 0x7f060052;
        public static final int notify_panel_notification_icon_bg = 0x7f060053;
    }

    public static final class id {
        private id() {
        }

        public static final int action0 = 0x7f070000;
        public static final int action_container = 0x7f070001;
        public static final int action_divider = 0x7f070002;
        public static final int action_image = 0x7f070003;
        public static final int action_text = 0x7f070004;
        public static final int actions = 0x7f070005;
        public static final int async = 0x7f070008;
        public static final int blocking = 0x7f07000e;
        public static final int cancel_action = 0x7f070023;
        public static final int chronometer = 0x7f07002b;
        public static final int end_padder = 0x7f070041;
        public static final int forever = 0x7f070050;
        public static final int icon = 0x7f070056;
        public static final int icon_group = 0x7f070058;
        public static final int info = 0x7f070063;
        public static final int italic = 0x7f070068;
        public static final int line1 = 0x7f07007f;
        public static final int line3 = 0x7f070080;
        public static final int media_actions = 0x7f070090;
        public static final int normal = 0x7f0700a2;
        public static final int notification_background = 0x7f0700a3;
        public static final int notification_main_column = 0x7f0700a4;
        public static final int notification_main_column_container = 0x7f0700a5;
        public static final int right_icon = 0x7f0700bd;
        public static final int right_side = 0x7f0700bf;
        public static final int status_bar_latest_event_content = 0x7f0700d5;
        public static final int text = 0x7f0700d9;
        public static final int text2 = 0x7f0700da;
        public static final int time = 0x7f0700df;
        public static final int title = 0x7f0700e0;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 0x7f080000;
        public static final int status_bar_notification_info_maxnum = 0x7f080001;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 0x7f090040;
        public static final int notification_action_tombstone = 0x7f090041;
        public static final int notification_media_action = 0x7f090042;
        public static final int notification_media_cancel_action = 0x7f090043;
        public static final int notification_template_big_media = 0x7f090044;
        public static final int notification_template_big_media_custom = 0x7f090045;
        public static final int notification_template_big_media_narrow = 0x7f090046;
        public static final int notification_template_big_media_narrow_custom = 0x7f090047;
        public static final int notification_template_custom_big = 0x7f090048;
        public static final int notification_template_icon_group = 0x7f090049;
        public static final int notification_template_lines_media = 0x7f09004a;
        public static final int notification_template_media = 0x7f09004b;
        public static final int notification_template_media_custom = 0x7f09004c;
        public static final int notification_template_part_chronometer = 0x7f09004d;
        public static final int notification_template_part_time = 0x7f09004e;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0b0000;
        public static final int status_bar_notification_info_overflow = 0x7f0b0008;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 0x7f0c0005;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c0006;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0c0007;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c0008;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0c0009;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0c000a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c000b;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0c000c;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c000d;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0c000e;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c000f;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c0010;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {
            0x7f020002, 0x7f020003, 0x7f020004, 0x7f020005, 0x7f020006, 0x7f020007,
        };
        public static final int[] FontFamilyFont = {
            0x7f020001, 0x7f020008, 0x7f020009,
        };
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
