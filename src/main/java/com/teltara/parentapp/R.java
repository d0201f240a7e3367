package com.teltara.parentapp;

public final class R {

    private R() { }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0d000d;
        public static int gcm_defaultSenderId              = 0x7f0d0028;
        public static int google_api_key                   = 0x7f0d0029;
        public static int google_app_id                    = 0x7f0d002a;
        public static int google_crash_reporting_api_key   = 0x7f0d002b;
        public static int google_storage_bucket            = 0x7f0d002c;
        public static int project_id                       = 0x7f0d006a;
    }

    public static final class color {
        private color() {}
        public static int bml_icon_bg = 0x7f050002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f07001c;
        public static int bml_icon_fg     = 0x7f070000;
    }

    public static final class style {
        private style() {}
        public static int Theme_ParentApp = 0x7f0e000b;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100001;
    }
}
