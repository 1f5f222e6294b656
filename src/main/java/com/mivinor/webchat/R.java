package com.mivinor.webchat;

/** Compile-time resource indices normally produced during Android builds. */
public final class R {
    private R() { }

    public static final class color {
        private color() { }
        /** {@code @color/ic_launcher_background} */
        public static int ic_launcher_background = 0x7f05006d;
    }

    public static final class drawable {
        private drawable() { }
        /** {@code @drawable/ic_launcher_background} */
        public static int ic_launcher_background = 0x7f0700aa;
        /** {@code @drawable/ic_launcher_foreground} */
        public static int ic_launcher_foreground = 0x7f0700ab;
        /** {@code @drawable/splash} */
        public static int splash = 0x7f0700ff;
    }

    public static final class layout {
        private layout() { }
        /** {@code @layout/activity_main} */
        public static int activity_main = 0x7f0b001e;
    }

    public static final class mipmap {
        private mipmap() { }
        /** {@code @mipmap/ic_launcher} */
        public static int ic_launcher = 0x7f0d0001;
        /** {@code @mipmap/ic_launcher_foreground} */
        public static int ic_launcher_foreground = 0x7f0d0002;
        /** {@code @mipmap/ic_launcher_round} */
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() { }
        /** {@code @string/app_name} */
        public static int app_name = 0x7f10001c;
        /** {@code @string/custom_url_scheme} */
        public static int custom_url_scheme = 0x7f100040;
        /** {@code @string/default_notification_channel_id} */
        public static int default_notification_channel_id = 0x7f100041;
        /** {@code @string/gcm_defaultSenderId} */
        public static int gcm_defaultSenderId = 0x7f100048;
        /** {@code @string/google_api_key} */
        public static int google_api_key = 0x7f100049;
        /** {@code @string/google_app_id} */
        public static int google_app_id = 0x7f10004a;
        /** {@code @string/google_crash_reporting_api_key} */
        public static int google_crash_reporting_api_key = 0x7f10004b;
        /** {@code @string/google_storage_bucket} */
        public static int google_storage_bucket = 0x7f10004c;
        /** {@code @string/package_name} */
        public static int package_name = 0x7f1000bc;
        /** {@code @string/project_id} */
        public static int project_id = 0x7f1000c2;
        /** {@code @string/title_activity_main} */
        public static int title_activity_main = 0x7f1000ca;
    }

    public static final class style {
        private style() { }
        /** {@code @style/AppTheme} */
        public static int AppTheme = 0x7f11000b;
        /** {@code @style/AppTheme.NoActionBar} */
        public static int AppTheme_NoActionBar = 0x7f11000c;
        /** {@code @style/AppTheme.NoActionBarLaunch} */
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
    }

    public static final class xml {
        private xml() { }
        /** {@code @xml/backup_rules} */
        public static int backup_rules = 0x7f130000;
        /** {@code @xml/config} */
        public static int config = 0x7f130001;
        /** {@code @xml/data_extraction_rules} */
        public static int data_extraction_rules = 0x7f130002;
        /** {@code @xml/file_paths} */
        public static int file_paths = 0x7f130003;
    }
}
