package com.talvevo.solitaire;

public final class R {
    public static final class xml {
        public static final int network_security_config=0x7f070000;
    }
    public static final class style {
        public static final int BaseUnityTheme=0x7f060000;
        public static final int UnityThemeSelector=0x7f060001;
        public static final int UnityThemeSelector_Translucent=0x7f060002;
        public static final int web_view_theme=0x7f060003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int game_view_content_description=0x7f050001;
        public static final int lib_name=0x7f050002;
    }
    public static final class mipmap {
        public static final int app_icon=0x7f040000;
        public static final int app_icon_round=0x7f040001;
    }
    public static final class layout {
        public static final int web_view_layout=0x7f030000;
    }
    public static final class id {
        public static final int pelrivia_web_view=0x7f020000;
        public static final int pelrivia_web_view_back_page=0x7f020001;
        public static final int pelrivia_web_view_close_btn=0x7f020002;
        public static final int pelrivia_web_view_forward_page=0x7f020003;
    }
    public static final class drawable {
        public static final int advrty_logo=0x7f010000;
        public static final int back_page=0x7f010001;
        public static final int close_button=0x7f010002;
        public static final int forward_page=0x7f010003;
    }
}
