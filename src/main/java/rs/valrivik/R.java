package rs.valrivik;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo_word            = 0x7f07005f;
        public static int logo_mark            = 0x7f07005e;
        public static int ic_notif             = 0x7f07005d;
    }

    public static final class string {
        private string() {}
        public static int app_name             = 0x7f0d001d;
        public static int app_footer           = 0x7f0d001c;
        public static int app_version          = 0x7f0d001e;
        public static int notif_title          = 0x7f0d0051;
        public static int notif_unpaired       = 0x7f0d0052;
        public static int notif_waiting        = 0x7f0d0053;
        public static int notif_sending        = 0x7f0d004f;
        public static int notif_stopped        = 0x7f0d0050;
        public static int notif_error          = 0x7f0d004c;
        public static int notif_permission_title = 0x7f0d004e;
        public static int notif_permission_text  = 0x7f0d004d;
        public static int notif_alert_channel    = 0x7f0d004b;

        public static int pair_title           = 0x7f0d005c;
        public static int pair_help            = 0x7f0d0059;
        public static int pair_url             = 0x7f0d005d;
        public static int pair_code            = 0x7f0d0056;
        public static int pair_code_hint       = 0x7f0d0057;
        public static int pair_connecting      = 0x7f0d0058;
        public static int pair_button          = 0x7f0d0054;
        public static int pair_invalid         = 0x7f0d005a;
        public static int pair_replaced        = 0x7f0d005b;
        public static int pair_choose_sim      = 0x7f0d0055;

        public static int status_config        = 0x7f0d0070;
        public static int status_connected     = 0x7f0d0071;
        public static int status_offline       = 0x7f0d0074;
        public static int status_paused        = 0x7f0d0075;
        public static int status_paused_hint   = 0x7f0d0076;
        public static int status_last_check    = 0x7f0d0072;
        public static int status_never         = 0x7f0d0073;
        public static int status_quiet         = 0x7f0d0077;
        public static int stat_queue           = 0x7f0d006b;
        public static int stat_delivered       = 0x7f0d0069;
        public static int stat_received        = 0x7f0d006c;
        public static int stat_today           = 0x7f0d006d;
        public static int stat_month           = 0x7f0d006a;
        public static int stat_year            = 0x7f0d006e;

        public static int perm_missing         = 0x7f0d005f;
        public static int perm_allow           = 0x7f0d005e;
        public static int battery_on           = 0x7f0d0024;
        public static int battery_ok           = 0x7f0d0023;
        public static int btn_battery_off      = 0x7f0d0026;
        public static int btn_battery_done     = 0x7f0d0025;
        public static int sim_saved            = 0x7f0d0068;
        public static int sim_current          = 0x7f0d0067;
        public static int btn_change           = 0x7f0d0027;
        public static int sim_choose           = 0x7f0d0066;
        public static int archive_state_on     = 0x7f0d0022;
        public static int archive_state_off    = 0x7f0d0021;
        public static int archive_manual       = 0x7f0d0020;
        public static int archive_allow        = 0x7f0d001f;

        public static int row_site_config      = 0x7f0d0063;
        public static int row_sim              = 0x7f0d0062;
        public static int row_battery          = 0x7f0d0061;
        public static int row_archive          = 0x7f0d0060;
        public static int section_phone        = 0x7f0d0065;

        public static int import_old           = 0x7f0d0040;
        public static int import_30            = 0x7f0d003d;
        public static int import_90            = 0x7f0d003e;
        public static int import_all           = 0x7f0d003f;
        public static int import_warning       = 0x7f0d0044;
        public static int import_progress      = 0x7f0d0042;
        public static int import_paused        = 0x7f0d0041;
        public static int import_started       = 0x7f0d0043;
        public static int update_available     = 0x7f0d0078;
        public static int update_button        = 0x7f0d0079;

        public static int btn_logout           = 0x7f0d0028;
        public static int logout_title         = 0x7f0d004a;
        public static int logout_body          = 0x7f0d0045;
        public static int logout_confirm       = 0x7f0d0047;
        public static int logout_cancel        = 0x7f0d0046;
        public static int logout_done          = 0x7f0d0048;
        public static int logout_pending       = 0x7f0d0049;

        public static int err_sim_inactive     = 0x7f0d003a;
        public static int err_sim_permission   = 0x7f0d003b;
        public static int err_no_service       = 0x7f0d0035;
        public static int err_radio_off        = 0x7f0d0039;
        public static int err_no_permission    = 0x7f0d0034;
        public static int err_parts_unknown    = 0x7f0d0038;
        public static int err_partial          = 0x7f0d0037;
        public static int err_interrupted      = 0x7f0d0032;
        public static int err_limit            = 0x7f0d0033;
        public static int err_null_pdu         = 0x7f0d0036;
        public static int err_timeout          = 0x7f0d003c;
        public static int err_generic          = 0x7f0d0031;
        public static int err_connection       = 0x7f0d0030;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
    }

    public static final class style {
        private style() {}
        public static int Theme_SMSomatic = 0x7f0f010a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher          = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round    = 0x7f0c0002;
    }
}
