package com.qualarel.unity;

public final class R {
    private R() {
        // prevents instantiation
    }

    public static final class id {
        public static final int native_share_app_icon = 0x7f080098;

        public static final int native_share_app_name = 0x7f080099;

        public static final int native_share_grid_view_holder = 0x7f08009a;

        private id() {
            // prevents instantiation
        }

    }

    public static final class layout {
        public static final int native_share_custom_dialog_holder = 0x7f0b003a;

        public static final int native_share_grid_element = 0x7f0b003b;

        public static final int native_share_grid_view = 0x7f0b003c;

        private layout() {
            // prevents instantiation
        }

    }

    public static final class style {
        public static final int Theme_NativeShareTransparent = 0x7f0f018c;

        private style() {
            // prevents instantiation
        }

    }

}
