package ru.rustore.sdk.pushclient;

public final class R {

    private R() { }

    public final static class string {

        public static int push_client_common_cancel;

        public static int push_client_common_close;

        public static int push_client_common_not_now;

        public static int push_client_common_ok;

        public static int push_client_default_open_error;

        public static int ru_store_push_client_background_work_unavailable_button;

        public static int ru_store_push_client_background_work_unavailable_text;

        public static int ru_store_push_client_background_work_unavailable_title;

        public static int ru_store_push_client_not_installed_button;

        public static int ru_store_push_client_not_installed_text;

        public static int ru_store_push_client_not_installed_title;

        public static int ru_store_push_client_outdated_button;

        public static int ru_store_push_client_outdated_text;

        public static int ru_store_push_client_outdated_title;

        public static int ru_store_push_client_unknown_feature_text;

        public static int ru_store_push_client_unknown_feature_title;

        public static int ru_store_push_client_user_unauthorized_button;

        public static int ru_store_push_client_user_unauthorized_text;

        public static int ru_store_push_client_user_unauthorized_title;

        public static int vkpns_default_notification_channel_name;

        private string() { }

        static {
            ru.rustore.sdk.pushclient.R.string.push_client_common_cancel = 2131689914;
            ru.rustore.sdk.pushclient.R.string.push_client_common_close = 2131689915;
            ru.rustore.sdk.pushclient.R.string.push_client_common_not_now = 2131689916;
            ru.rustore.sdk.pushclient.R.string.push_client_common_ok = 2131689917;
            ru.rustore.sdk.pushclient.R.string.push_client_default_open_error = 2131689918;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_background_work_unavailable_button = 2131689939;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_background_work_unavailable_text = 2131689940;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_background_work_unavailable_title = 2131689941;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_not_installed_button = 2131689942;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_not_installed_text = 2131689943;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_not_installed_title = 2131689944;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_outdated_button = 2131689945;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_outdated_text = 2131689946;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_outdated_title = 2131689947;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_unknown_feature_text = 2131689948;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_unknown_feature_title = 2131689949;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_user_unauthorized_button = 2131689950;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_user_unauthorized_text = 2131689951;
            ru.rustore.sdk.pushclient.R.string.ru_store_push_client_user_unauthorized_title = 2131689952;
            ru.rustore.sdk.pushclient.R.string.vkpns_default_notification_channel_name = 2131690027;
        }
    }

    public final static class drawable {

        public static int vkpns_default_notification_icon;

        private drawable() { }

        static {
            ru.rustore.sdk.pushclient.R.drawable.vkpns_default_notification_icon = 2131165353;
        }
    }
}
