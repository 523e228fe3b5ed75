package com.valrinix.unity.core;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int description_text_color = 2131099765;

        public static final int progress_bar_back = 2131100620;
        public static final int progress_bar_fill = 2131100621;

        public static final int white = 2131100658;

        private color() {
        }
    }

    public static final class drawable {
        public static final int button_fill = 2131231073;
        public static final int button_left = 2131231074;
        public static final int button_right = 2131231075;

        public static final int cats_icon = 2131231076;

        public static final int ic_app_small = 2131231278;

        public static final int icon_food = 2131231306;
        public static final int icon_game = 2131231307;

        public static final int icon_sleep = 2131231309;

        public static final int icon_toilet = 2131231311;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_action = 2131362011;
        public static final int btn_action_container = 2131362012;
        public static final int btn_center_bg = 2131362013;
        public static final int btn_left = 2131362016;
        public static final int btn_right = 2131362018;

        public static final int icon_left = 2131362354;
        public static final int icon_right = 2131362357;

        public static final int progress_bar = 2131362978;

        public static final int root_expanded = 2131363001;

        public static final int text_title = 2131363119;

        private id() {
        }
    }

    public static final class layout {
        public static final int notif_widget_dynamic = 2131558828;
        public static final int notif_widget_fixed = 2131558829;
        public static final int notif_widget_old = 2131558830;

        private layout() {
        }
    }
}
