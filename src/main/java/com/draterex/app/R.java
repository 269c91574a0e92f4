package com.draterex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bingwa_pilot_icon_background = 2130968576;
        public static int bingwa_pilot_icon_foreground = 2130968577;
        public static int bingwa_pilot_logo = 2130968578;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class string {
        public static int ussd_accessibility_description = 2131296354;
        private string() {}
    }

    public static final class style {
        public static int Theme_DrateRex = 2131361801;
        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 2131492864;
        public static int ussd_accessibility = 2131492865;
        private xml() {}
    }
}
