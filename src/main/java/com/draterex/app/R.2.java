package com.draterex.app;

/**
 * Resource identifiers for the app's drawables, mipmaps, strings,
 * styles and XML resources.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int bingwa_pilot_icon_background = 0x7f040000;
        public static int bingwa_pilot_icon_foreground = 0x7f040001;
        public static int bingwa_pilot_logo = 0x7f040002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int ussd_accessibility_description = 0x7f090062;

        private string() {}
    }

    public static final class style {
        public static int Theme_DrateRex = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0c0000;
        public static int ussd_accessibility = 0x7f0c0001;

        private xml() {}
    }
}
