package com.app.kclatinopremium.core;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_login = 0x7f050001;
        public static int bg_settings = 0x7f050002;
        public static int ic_launcher = 0x7f05005a;
        public static int main_bg = 0x7f05005b;
        public static int tv_banner = 0x7f050069;
    }

    public static final class style {
        private style() {}

        public static int Theme_KC = 0x7f0c0029;
    }

    public static final class xml {
        private xml() {}

        public static int kc_file_paths = 0x7f0e0000;
    }
}
