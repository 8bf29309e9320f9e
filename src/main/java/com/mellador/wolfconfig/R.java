package com.mellador.wolfconfig;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static final int ic_notification = 0x7f07008b;

        private drawable() {
        }
    }

    public static final class string {

        private string() {
        }

        public static final int facebook_app_id = 0x7f0e0061;
        public static final int facebook_client_token = 0x7f0e0062;
        public static final int game_services_project_id = 0x7f0e0068;
        public static final int fb_login_protocol_scheme = 0x7f0e0066;

        public static final int alert_confirm = 0x7f0e002f;
        public static final int alert_message = 0x7f0e0030;
        public static final int alert_notice = 0x7f0e0031;
    }
}
