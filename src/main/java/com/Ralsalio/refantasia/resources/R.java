package com.Ralsalio.refantasia.resources;

public final class R {
    public static final class color {
        public static final int colorAccent = 2131099705;
        public static final int colorPrimary = 2131099706;
        public static final int colorPrimaryDark = 2131099707;

        private color() {
        }
    }

    public static final class string {
        public static final int app_name_ = 2131820581;
        public static final int cancel = 2131820601;
        public static final int game_view_content_description = 2131820723;
        public static final int net_error = 2131821130;
        public static final int retry = 2131821155;

        private string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131886350;
        public static final int GameAppBaseTheme = 2131886404;
        public static final int GameAppTheme = 2131886405;
        public static final int UnityThemeSelector = 2131886883;
        public static final int UnityThemeSelector_Translucent = 2131886884;

        private style() {
        }
    }

    private R() {
    }
}
