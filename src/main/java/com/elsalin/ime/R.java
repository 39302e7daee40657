package com.elsalin.ime;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_arrow_down = 2131165184;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131558430;
        public static int accessibility_service_label = 2131558428;
        public static int accessibility_service_description = 2131558427;

        public static int ime_name = 2131558462;

        public static int ime_subtype_label = 2131558463;
        public static int ime_subtype_label_zh_cn = 2131558465;

        public static int ime_subtype_label_zh_tw = 2131558466;
        public static int ime_subtype_label_en_us = 2131558464;

        public static int play_a11y_disclosure_title = 2131558532;
        public static int play_a11y_disclosure_intro = 2131558531;
        public static int play_a11y_disclosure_bullets = 2131558528;
        public static int play_a11y_disclosure_confirm = 2131558530;
        public static int play_a11y_disclosure_cancel = 2131558529;

        public static int btn_add_new_app_rule = 2131558400;
        public static int btn_restore = 2131558401;
        public static int hint_search_app_rules = 2131558402;
        public static int action_clear = 2131558403;
        public static int onboarding_pros_badge = 2131558404;
        private string() {}
    }

    public static final class style {
        public static int Theme_TypeFreeIME = 2131624207;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755009;
        public static int method = 2131755013;
        public static int data_extraction_rules = 2131755010;
        public static int file_paths = 2131755011;
        public static int accessibility_service_config = 2131755008;
        public static int locales_config = 2131755012;
        private xml() {}
    }
}
