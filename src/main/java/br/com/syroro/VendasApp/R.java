package br.com.syroro.VendasApp;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        public static int icone = 0x7f080002;
        public static int icone_round = 0x7f080003;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int regulus_app_icon = 0x7f040017;
        public static int regulus_app_icon_foreground = 0x7f040018;
        public static int regulus_splash_logo = 0x7f040019;
        public static int splash_logo = 0x7f04001a;
        public static int splash_start_background = 0x7f04001b;

        private drawable() {
        }
    }

    public static final class color {
        public static int app_icon_background = 0x7f020002;
        public static int black = 0x7f020003;
        public static int icone_background = 0x7f020006;
        public static int purple_200 = 0x7f020009;
        public static int purple_500 = 0x7f02000a;
        public static int purple_700 = 0x7f02000b;
        public static int teal_200 = 0x7f02000c;
        public static int teal_700 = 0x7f02000d;
        public static int white = 0x7f020010;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Vendas = 0x7f0a0009;
        public static int Theme_Vendas_Starting = 0x7f0a000a;
        public static int Theme_Vendas_Transparent = 0x7f0a000b;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }
}
