package cn.torriria.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        // Home screen widgets.
        public static int widget_root = 2131231196;
        public static int attendance_orb = 2131230800;
        public static int attendance_state = 2131230801;
        public static int attendance_sub = 2131230802;
        public static int attendance_action = 2131230799;
        public static int todo_total = 2131231169;
        public static int todo_sub = 2131231168;
        public static int monitor_points = 2131230981;
        public static int monitor_label_1 = 2131230977;
        public static int monitor_label_2 = 2131230978;
        public static int monitor_label_3 = 2131230979;
        public static int monitor_status = 2131230983;
        public static int monitor_site = 2131230982;
        public static int monitor_updated = 2131230984;
        public static int monitor_alerts = 2131230976;
        public static int monitor_online = 2131230980;
        public static int message_total = 2131230973;
        public static int message_sub = 2131230972;
    }

    public static final class drawable {
        private drawable() {}

        // Adaptive-icon foreground/background.
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;

        public static int splash = 2131165440;

        // Scanner action icons.
        public static int ic_scan_camera = 2131165361;
        public static int ic_scan_flashlight = 2131165362;
        public static int ic_scan_image = 2131165363;

        // Widget background and preview drawables.
        public static int widget_bg_dark = 2131165444;
        public static int widget_bg_light = 2131165445;
        public static int widget_metric_dark = 2131165446;
        public static int widget_orb = 2131165447;
        public static int widget_preview_attendance = 2131165448;
        public static int widget_preview_message = 2131165449;
        public static int widget_preview_monitor = 2131165450;
        public static int widget_preview_todo = 2131165451;
        public static int widget_tag_blue = 2131165452;
        public static int widget_tag_dark = 2131165453;
        public static int widget_tag_warn = 2131165454;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034224;
    }

    public static final class mipmap {
        private mipmap() {}

        // adaptive-icon entrance.
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427357;
        public static int widget_attendance = 2131427442;
        public static int widget_message = 2131427443;
        public static int widget_monitor = 2131427444;
        public static int widget_todo = 2131427445;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755042;
        public static int title_activity_main = 2131755217;
        public static int package_name = 2131755201;
        public static int custom_url_scheme = 2131755079;
        // OPPO 推送通道注册使用
        public static int oppo_app_key = 2131755199;
        public static int oppo_app_secret = 2131755200;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int widget_attendance_info = 2131951618;
        public static int widget_todo_info = 2131951621;
        public static int widget_monitor_info = 2131951620;
        public static int widget_message_info = 2131951619;
    }
}
