package com.vivo.widget.gallery;

public final class R {
    private R() {}

    public static final class anim {
        public static int push_pre_in = 0x7f010018;
        public static int push_pre_in_half = 0x7f010019;
        public static int push_pre_out = 0x7f01001a;
        public static int push_up_in = 0x7f01001b;
        public static int push_up_out = 0x7f01001c;
        public static int push_up_out_half = 0x7f01001d;

        private anim() {}
    }

    public static final class attr {
        public static int border_color = 0x7f020040;
        public static int border_width = 0x7f020041;
        public static int press_alpha = 0x7f02016d;
        public static int press_color = 0x7f02016e;
        public static int radius = 0x7f020174;
        public static int shape_type = 0x7f020185;

        private attr() {}
    }

    public static final class color {
        public static int bg_color = 0x7f040021;
        public static int colorAccent = 0x7f04002e;
        public static int colorPrimary = 0x7f04002f;
        public static int colorPrimaryDark = 0x7f040030;
        public static int color_background = 0x7f040031;
        public static int color_black = 0x7f040032;
        public static int color_black_shade = 0x7f040033;
        public static int color_edge = 0x7f040034;
        public static int color_transparent = 0x7f040035;
        public static int color_white = 0x7f040036;
        public static int color_white_shade = 0x7f040037;
        public static int gray = 0x7f040040;
        public static int textcolor = 0x7f040066;

        private color() {}
    }

    public static final class dimen {
        public static int widget_example_offset = 0x7f05007c;
        public static int widget_size_2x2_min_height = 0x7f05007d;
        public static int widget_size_2x2_min_width = 0x7f05007e;
        public static int widget_size_2x3_min_height = 0x7f05007f;
        public static int widget_size_2x3_min_width = 0x7f050080;
        public static int widget_size_3x2_min_height = 0x7f050081;
        public static int widget_size_3x2_min_width = 0x7f050082;
        public static int widget_view_edge_stroke_width = 0x7f050083;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f06005f;
        public static int ic_launcher_foreground = 0x7f060060;
        public static int ic_set_wallpaper = 0x7f060061;
        public static int ic_set_wallpaper2 = 0x7f060062;
        public static int ic_textview_bg_2x2_4v6 = 0x7f060063;
        public static int ic_textview_bg_2x2_5v7 = 0x7f060064;
        public static int ic_textview_bg_2x2_b_normal = 0x7f060065;
        public static int ic_textview_bg_2x2_b_small = 0x7f060066;
        public static int ic_textview_bg_2x3_4v6 = 0x7f060067;
        public static int ic_textview_bg_2x3_5v7 = 0x7f060068;
        public static int ic_textview_bg_2x3_b_normal = 0x7f060069;
        public static int ic_textview_bg_2x3_b_small = 0x7f06006a;
        public static int ic_textview_bg_3x2_4v6 = 0x7f06006b;
        public static int ic_textview_bg_3x2_5v7 = 0x7f06006c;
        public static int ic_textview_bg_3x2_b_normal = 0x7f06006d;
        public static int ic_textview_bg_3x2_b_small = 0x7f06006e;

        private drawable() {}
    }

    public static final class id {
        public static int action_file_path = 0x7f070037;
        public static int action_image_detail = 0x7f070039;
        public static int build_in_index = 0x7f070055;
        public static int gallery_main = 0x7f070086;
        public static int image_switcher_1 = 0x7f070095;
        public static int rectangle = 0x7f0700bc;
        public static int round = 0x7f0700c2;
        public static int widget_view = 0x7f070107;

        private id() {}
    }

    public static final class layout {
        public static int activity_main_widget = 0x7f0a001c;
        public static int activity_main_widget_2x3 = 0x7f0a001d;
        public static int activity_main_widget_3x2 = 0x7f0a001e;
        public static int gallery_widget = 0x7f0a0020;
        public static int gallery_widget_setwallpaper_activity = 0x7f0a0021;

        private layout() {}
    }

    public static final class mipmap {
        public static int add_image_2x246a = 0x7f0b0000;
        public static int add_image_2x346a = 0x7f0b0001;
        public static int add_image_3x246a = 0x7f0b0002;
        public static int ic_launcher = 0x7f0b0003;
        public static int ic_launcher_round = 0x7f0b0004;
        public static int icon = 0x7f0b0005;
        public static int icon_preview = 0x7f0b0006;
        public static int icon_preview_2x3 = 0x7f0b0007;
        public static int icon_preview_2x3_bmw = 0x7f0b0008;
        public static int icon_preview_3x2 = 0x7f0b0009;
        public static int icon_preview_3x2_bmw = 0x7f0b000a;
        public static int icon_preview_bmw = 0x7f0b000b;

        private mipmap() {}
    }

    public static final class raw {
        public static int sample_1 = 0x7f0c0000;
        public static int sample_2 = 0x7f0c0001;
        public static int sample_3 = 0x7f0c0002;
        public static int sample_bmw_1 = 0x7f0c0003;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001b;
        public static int gallery_photo_select = 0x7f0d001c;
        public static int gallery_photo_select_des = 0x7f0d001d;
        public static int gallery_select = 0x7f0d001e;
        public static int gallery_widget_edit = 0x7f0d001f;
        public static int gallery_widget_edit_photo = 0x7f0d0020;
        public static int gallery_widget_set_page = 0x7f0d0021;
        public static int gallery_words = 0x7f0d0022;
        public static int memory_album_type_dragonboatfestival = 0x7f0d0023;
        public static int memory_album_type_lanternfestival = 0x7f0d0024;
        public static int memory_album_type_mayday = 0x7f0d0025;
        public static int memory_album_type_midautumnday = 0x7f0d0026;
        public static int memory_album_type_nationalday = 0x7f0d0027;
        public static int memory_album_type_newyear = 0x7f0d0028;
        public static int memory_album_type_othercity = 0x7f0d0029;
        public static int memory_album_type_springfestival = 0x7f0d002a;
        public static int memory_album_type_valentines = 0x7f0d002b;
        public static int memory_album_type_year = 0x7f0d002c;
        public static int memory_beautiful_which = 0x7f0d002d;
        public static int memory_flowers = 0x7f0d002e;
        public static int memory_goodbye = 0x7f0d002f;
        public static int memory_goodbye_which = 0x7f0d0030;
        public static int memory_lookback = 0x7f0d0031;
        public static int memory_month_which = 0x7f0d0032;
        public static int memory_old_days = 0x7f0d0033;
        public static int memory_old_days_sec = 0x7f0d0034;
        public static int memory_scence = 0x7f0d0035;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int my_Transparent = 0x7f0e0169;

        private style() {}
    }

    public static final class styleable {
        public static int WidgetImageView_border_color = 0;
        public static int WidgetImageView_border_width = 1;
        public static int WidgetImageView_press_alpha = 2;
        public static int WidgetImageView_press_color = 3;
        public static int WidgetImageView_radius = 4;
        public static int WidgetImageView_shape_type = 5;
        public static int[] WidgetImageView = {
            0x7f020040,
            0x7f020041,
            0x7f02016d,
            0x7f02016e,
            0x7f020174,
            0x7f020185,
        };

        private styleable() {}
    }

    public static final class xml {
        public static int gallery_widget_info = 0x7f100000;
        public static int gallery_widget_info_2x3 = 0x7f100001;
        public static int gallery_widget_info_3x2 = 0x7f100002;
        public static int gallery_widget_info_bmw = 0x7f100003;
        public static int gallery_widget_info_bmw_2x3 = 0x7f100004;
        public static int gallery_widget_info_bmw_3x2 = 0x7f100005;
        public static int target_file_path = 0x7f100006;

        private xml() {}
    }
}
