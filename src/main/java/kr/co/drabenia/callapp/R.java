package kr.co.drabenia.callapp;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020000;
        public static int splash = 0x7f020010;
        private color() {}
    }
    public static final class drawable {
        public static int ic_chart = 0x7f040021;
        public static int ic_check = 0x7f040022;
        public static int ic_gear = 0x7f040023;
        public static int ic_home = 0x7f040024;
        public static int ic_info = 0x7f040025;
        public static int ic_launcher_background = 0x7f040026;
        public static int ic_launcher_foreground = 0x7f040027;
        public static int ic_lock = 0x7f040028;
        public static int ic_next = 0x7f040029;
        public static int ic_pause = 0x7f04002a;
        public static int ic_phone = 0x7f04002b;
        public static int ic_stat_road = 0x7f04002c;
        public static int ic_upload = 0x7f04002d;
        public static int ic_x = 0x7f04002e;
        public static int logo_road = 0x7f04002f;
        public static int logo_road_run = 0x7f040030;
        public static int splash_scene = 0x7f04003d;
        public static int splash_scene_run = 0x7f04003e;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_api_key = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0015;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
        public static int google_storage_bucket = 0x7f0a0017;
        public static int project_id = 0x7f0a0018;
        private string() {}
    }
    public static final class style {
        public static int CallRoad = 0x7f0b0000;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f0d0000;
        private xml() {}
    }
}
