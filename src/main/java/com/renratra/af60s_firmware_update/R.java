package com.renratra.af60s_firmware_update;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131035072;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_card = 2131165306;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int logo_new = 2131165343;
    }

    public static final class id {
        private id() {
        }

        public static int btnConnect = 2131230825;
        public static int btnScan = 2131230826;
        public static int btnUpdate = 2131230827;
        public static int deviceCard = 2131230879;
        public static int deviceListView = 2131230880;
        public static int progressBar = 2131231104;
        public static int progressFirmware1 = 2131231105;
        public static int progressFirmware2 = 2131231106;
        public static int txtDevice = 2131231236;
        public static int txtFirmware1 = 2131231237;
        public static int txtFirmware1Progress = 2131231238;
        public static int txtFirmware2 = 2131231239;
        public static int txtFirmware2Progress = 2131231240;
        public static int txtProgress = 2131231241;
        public static int txtStatus = 2131231242;
        public static int txtVersion = 2131231243;
        public static int updateCard = 2131231248;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_AF60s_firmware_update = 2131755082;
        public static int Theme_AF60s_firmware_update = 2131755666;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
