package com.priberex.app;

public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131492892;
        public static int activity_pin_setup = 2131492893;
    }

    public static final class id {
        private id() { }
        public static int webView = 2131296761;
        public static int lockOverlay = 2131296505;
        public static int lockPinPane = 2131296507;
        public static int lockPinInput = 2131296506;
        public static int lockError = 2131296504;
        public static int btnUnlockPin = 2131296358;
        public static int btnUseBiometric = 2131296359;
        public static int btnRefresh = 2131296356;
        public static int btnExit = 2131296355;
        public static int btnChangePin = 2131296354;
        public static int mainShell = 2131296509;
        public static int pinCurrent = 2131296620;
        public static int pinInput = 2131296623;
        public static int pinConfirm = 2131296619;
        public static int pinHint = 2131296622;
        public static int pinError = 2131296621;
        public static int btnSavePin = 2131296357;
    }

    public static final class drawable {
        private drawable() { }
        public static int refresh = 2131230950;
        public static int close = 2131230851;
        public static int ic_fingerprint = 2131230864;
        public static int fingerprint_btn_bg = 2131230857;
        public static int ic_refresh = 2131230875;
        public static int ic_exit = 2131230863;
        public static int lock_input_bg = 2131230877;
        public static int button_border = 2131230849;
        public static int button_border_selector = 2131230850;
        public static int top_gradient = 2131230954;
        public static int ic_launcher_foreground = 2131230867;
        public static int ic_launcher_background = 2131230866;
    }

    public static final class string {
        private string() { }
        public static int action_refresh = 2131755036;
        public static int action_exit = 2131755035;
        public static int app_name = 2131755038;
        public static int exit_ok = 2131755058;
        public static int exit_cancel = 2131755056;
        public static int exit_title = 2131755059;
        public static int exit_message = 2131755057;
        public static int error_no_network = 2131755054;
        public static int error_server_unreachable = 2131755055;
        public static int keep_signed_in_label = 2131755077;
        public static int keep_signed_in_offline = 2131755078;
        public static int keep_signed_in_failed = 2131755076;
        public static int lock_welcome = 2131755100;
        public static int lock_setup_hint = 2131755095;
        public static int lock_setup_save = 2131755096;
        public static int lock_pin_hint = 2131755089;
        public static int lock_pin_confirm_hint = 2131755087;
        public static int lock_pin_length = 2131755090;
        public static int lock_pin_mismatch = 2131755091;
        public static int lock_unlock = 2131755097;
        public static int lock_pin_wrong = 2131755093;
        public static int lock_biometric_title = 2131755080;
        public static int lock_biometric_subtitle = 2131755079;
        public static int lock_change_pin = 2131755081;
        public static int lock_change_pin_hint = 2131755082;
        public static int lock_use_pin = 2131755099;
        public static int lock_use_biometric = 2131755098;
        public static int lock_enter_pin = 2131755084;
        public static int lock_input_fingerprint = 2131755086;
        public static int lock_fingerprint_hint = 2131755085;
        public static int lock_pin_current_hint = 2131755088;
        public static int lock_pin_wrong_current = 2131755094;
        public static int lock_pin_new_hint = 2131755092;
        public static int lock_change_pin_save = 2131755083;
        public static int cloud_base_url = 2131755101;
    }

    public static final class style {
        private style() { }
        public static int LockBiometricDialogTheme = 2131820835;
        public static int FullScreenTheme = 2131820834;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class color {
        private color() { }
        public static int purple_200 = 2131100378;
        public static int purple_500 = 2131100379;
        public static int purple_700 = 2131100380;
        public static int teal_200 = 2131100393;
        public static int teal_700 = 2131100394;
        public static int black = 2131099682;
        public static int white = 2131100397;
        public static int ic_launcher_background = 2131099743;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 2131951616;
    }
}
