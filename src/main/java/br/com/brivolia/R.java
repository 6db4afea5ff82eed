package br.com.brivolia;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner_tv = 2131230842;
        public static int bg_botao_gradiente = 2131230843;
        public static int bg_button_pill = 2131230844;
        public static int bg_gradient_sync = 2131230845;
        public static int ic_launcher_background = 2131230952;
        public static int ic_launcher_foreground = 2131230953;
        public static int shape_progress_bar = 2131231036;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BrivoLia = 2131886813;

        private style() {
        }
    }

    public static final class id {
        public static int btnAtualizarApp = 2131361898;
        public static int btnConfiguracoes = 2131361899;
        public static int btnSairManutencao = 2131361900;
        public static int btnVincular = 2131361901;
        public static int editCodigo = 2131361978;
        public static int imageView = 2131362090;
        public static int imgLogo = 2131362091;
        public static int imgLogoLogin = 2131362092;
        public static int imgLogoManutencao = 2131362093;
        public static int playerView = 2131362232;
        public static int progressDownload = 2131362237;
        public static int rootLayout = 2131362250;
        public static int txtAppVersion = 2131362368;
        public static int txtStatus = 2131362369;
        public static int txtSubtitle = 2131362370;
        public static int webView = 2131362387;

        private id() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017158;
        public static int provider_paths = 2132017159;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_monochrome = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_maintenance = 2131558429;
        public static int activity_player = 2131558430;
        public static int activity_sync = 2131558431;

        private layout() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099751;
        public static int purple_200 = 2131100587;
        public static int purple_500 = 2131100588;
        public static int purple_700 = 2131100589;
        public static int teal_200 = 2131100602;
        public static int teal_700 = 2131100603;
        public static int white = 2131100608;

        private color() {
        }
    }
}
