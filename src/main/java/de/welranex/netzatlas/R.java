package de.welranex.netzatlas;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_background = 2131034219;

        public static int dw_adaptive_icon_bg = 2131034201;
        public static int dw_navy_900 = 2131034209;
        public static int dw_navy_800 = 2131034208;
        public static int dw_navy_700 = 2131034207;
        public static int dw_navy_600 = 2131034206;
        public static int dw_gold = 2131034204;
        public static int dw_cyan = 2131034202;
        public static int dw_text = 2131034211;
        public static int dw_muted = 2131034205;
        public static int dw_success = 2131034210;
        public static int dw_warning = 2131034212;
        public static int dw_danger = 2131034203;
    }

    public static final class drawable {
        private drawable() {}
        public static int dw_adaptive_foreground = 2131165318;
        public static int dw_adaptive_monochrome = 2131165319;
        public static int ic_launcher_foreground = 2131165336;

        public static int dw_ui_starten = 2131165323;
        public static int dw_ui_hilfe = 2131165322;
        public static int dw_ui_exportieren = 2131165321;
        public static int dw_ui_abbrechen = 2131165320;
    }

    public static final class font {
        private font() {}
        public static int dm_mono = 2131230720;
        public static int syne = 2131230722;
        public static int dw_blackletter_regular = 2131230721;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class raw {
        private raw() {}
        public static int nutzung = 2131755009;

        public static int installation = 2131755008;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886091;
    }
}
