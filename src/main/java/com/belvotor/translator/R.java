package com.belvotor.translator;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050303;
        public static int purple_500 = 0x7f050304;
        public static int purple_700 = 0x7f050305;
        public static int teal_200 = 0x7f050312;
        public static int teal_700 = 0x7f050313;
        public static int white = 0x7f050318;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        private drawable() {}
    }
    public static final class id {
        public static int exitButton = 0x7f0800a4;
        public static int ipEditText = 0x7f0800d5;
        public static int loginButton = 0x7f0800e6;
        public static int loginOkButton = 0x7f0800e7;
        public static int main_layout = 0x7f0800e9;
        public static int passwordEditText = 0x7f08014a;
        public static int pathEditText = 0x7f08014d;
        public static int portEditText = 0x7f080154;
        public static int startButton = 0x7f080193;
        public static int textureView = 0x7f0801bb;
        public static int usernameEditText = 0x7f0801d4;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int bottom_sheet_login = 0x7f0b001d;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }
    public static final class style {
        public static int Theme_Translator = 0x7f110277;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        private xml() {}
    }
}
