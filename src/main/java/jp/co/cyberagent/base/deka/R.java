package jp.co.cyberagent.base.deka;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_enable_button = 2131296259;
        public static final int common_google_play_services_enable_text = 2131296260;
        public static final int common_google_play_services_enable_title = 2131296261;
        public static final int common_google_play_services_install_button = 2131296262;
        public static final int common_google_play_services_install_title = 2131296264;
        public static final int common_google_play_services_notification_ticker = 2131296266;
        public static final int common_google_play_services_unknown_issue = 2131296267;
        public static final int common_google_play_services_unsupported_text = 2131296268;
        public static final int common_google_play_services_update_button = 2131296269;
        public static final int common_google_play_services_update_text = 2131296270;
        public static final int common_google_play_services_update_title = 2131296271;
        public static final int common_google_play_services_updating_text = 2131296272;
        public static final int common_open_on_phone = 2131296274;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131165185;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 2131099654;
        public static final int adjust_width = 2131099655;
        public static final int none = 2131099675;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131034114;
    }

    public static final class attr {
        private attr() {
        }

        public static final int circleCrop = 2130771969;
        public static final int imageAspectRatio = 2130771980;
        public static final int imageAspectRatioAdjust = 2130771981;
    }
}
