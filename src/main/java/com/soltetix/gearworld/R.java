package com.soltetix.gearworld;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int app_icon = 0x7f100000;
        public static int app_icon_round = 0x7f100001;
        public static int ic_launcher = 0x7f100002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int applovin_settings = 0x7f120003;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f130024;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f13007c;
        public static int default_web_client_id = 0x7f1300b9;
        public static int facebook_app_id = 0x7f13010a;
        public static int facebook_client_token = 0x7f13010b;
        public static int fb_login_protocol_scheme = 0x7f13010f;
        public static int firebase_database_url = 0x7f130110;
        public static int game_view_content_description = 0x7f130111;
        public static int gcm_defaultSenderId = 0x7f130112;
        public static int google_api_key = 0x7f130113;
        public static int google_app_id = 0x7f130114;
        public static int google_crash_reporting_api_key = 0x7f130115;
        public static int google_storage_bucket = 0x7f130116;
        public static int project_id = 0x7f130204;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f160004;

        private xml() {
        }
    }
}
