package app.torvador.gateway.relay;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    // Account section
    public static int section_account = 2131689975;
    public static int relay_settings_title = 2131689937;
    public static int relay_settings_description = 2131689928;
    public static int relay_settings_server_url_label = 2131689934;
    public static int relay_settings_device_id_label = 2131689929;
    public static int relay_settings_token_label = 2131689938;
    public static int relay_settings_save = 2131689932;
    public static int relay_settings_saved = 2131689933;
    public static int relay_settings_error_prefix = 2131689931;
    public static int relay_settings_server_url_placeholder = 2131689935;
    public static int relay_error_unlinked = 2131689927;
    public static int relay_error_rate_limited = 2131689925;
    public static int relay_error_server = 2131689926;
    public static int relay_error_network = 2131689924;
    public static int relay_error_generic = 2131689923;

    public static int label_device_name = 2131689716;
    public static int label_api_key = 2131689714;
    public static int action_disconnect_device = 2131689506;
    public static int action_copy = 2131689504;
    public static int label_device_id = 2131689715;
    public static int scheduled_sms_channel_name = 2131689968;
    public static int scheduled_sms_channel_description = 2131689967;
    public static int scheduled_sms_failed_title = 2131689970;
    public static int scheduled_sms_failed_body = 2131689969;
    public static int scheduled_sms_unknown_title = 2131689972;
    public static int scheduled_sms_unknown_body = 2131689971;

    // Section headers and action labels.
    public static int section_gateway = 2131689980;
    public static int section_sms = 2131689983;
    public static int section_forwarders = 2131689979;
    public static int section_system = 2131689984;
    public static int section_push = 2131689982;
    public static int section_diagnostics = 2131689978;
    public static int section_community = 2131689977;
    public static int section_legal = 2131689981;
    public static int section_advanced = 2131689976;
    public static int advanced_hint = 2131689515;
    public static int action_ok = 2131689509;
    public static int action_cancel = 2131689501;
    public static int action_delete = 2131689505;

    // Forwarder activation flow.
    public static int forwarders_add_button = 2131689664;
    public static int forwarders_description = 2131689665;
    public static int forwarders_empty = 2131689666;
    public static int forwarder_dialog_title = 2131689639;
    public static int forwarder_link_button = 2131689647;
    public static int forwarder_link_title = 2131689650;
    public static int forwarder_link_hint = 2131689649;
    public static int forwarder_link_waiting = 2131689651;
    public static int forwarder_link_failed = 2131689648;
    public static int forwarder_type_sms = 2131689659;
    public static int forwarder_type_ntfy = 2131689658;
    public static int forwarder_type_telegram = 2131689660;
    public static int forwarder_type_telegram_own = 2131689662;
    public static int forwarder_type_telegram_bot = 2131689661;
    public static int forwarder_type_email = 2131689656;
    public static int forwarder_type_webhook = 2131689663;
    public static int forwarder_type_max = 2131689657;
    public static int forwarder_bot_token_label = 2131689633;
    public static int forwarder_sender_filter_label = 2131689655;
    public static int forwarder_filter_label = 2131689640;
    public static int forwarder_filter_mode_allow = 2131689641;
    public static int forwarder_filter_mode_allow_option = 2131689642;
    public static int forwarder_filter_mode_block = 2131689643;
    public static int forwarder_filter_mode_block_option = 2131689644;
    public static int forwarder_filter_template_code = 2131689646;
    public static int forwarder_filter_template_bank = 2131689645;
    public static int forwarder_destination_label_sms = 2131689636;
    public static int forwarder_destination_label_telegram = 2131689637;
    public static int forwarder_destination_label_ntfy = 2131689635;
    public static int forwarder_destination_label_email = 2131689634;
    public static int forwarder_destination_label_webhook = 2131689638;
    public static int forwarder_role_fallback_badge = 2131689652;
    public static int forwarder_role_fallback_hint = 2131689653;
    public static int forwarder_role_fallback_label = 2131689654;

    // Gateway device controls.
    public static int gateway_enabled_title = 2131689668;
    public static int gateway_enabled_subtitle = 2131689667;
    public static int receive_sms_title = 2131689922;
    public static int receive_sms_subtitle = 2131689921;
    public static int send_delay_title = 2131689988;
    public static int send_delay_subtitle = 2131689987;
    public static int send_delay_dialog_title = 2131689986;
    public static int sticky_notification_title = 2131689999;
    public static int sticky_notification_subtitle = 2131689998;
    public static int veer_mode_title = 2131690026;
    public static int veer_mode_subtitle = 2131690025;
    public static int client_side_forwarding_title = 2131689579;
    public static int client_side_forwarding_subtitle = 2131689578;

    // Community and support section.
    public static int configure_filters_title = 2131689584;
    public static int configure_filters_subtitle = 2131689583;
    public static int configure_filters_coming_soon = 2131689582;
    public static int share_title = 2131689993;
    public static int share_subtitle = 2131689992;
    public static int get_support_title = 2131689706;

    // Diagnostics section.
    public static int diagnostics_copied = 2131689620;
    public static int diagnostics_hint = 2131689622;
    public static int diagnostics_send_server = 2131689624;
    public static int diagnostics_sent = 2131689625;
    public static int diagnostics_send_failed = 2131689623;
    public static int diagnostics_copy = 2131689621;
    public static int diagnostics_share = 2131689626;
    public static int diagnostics_share_title = 2131689627;

    // About section
    public static int about_title = 2131689499;
    public static int app_version_title = 2131689518;
    public static int check_updates_title = 2131689575;
    public static int privacy_title = 2131689913;
    public static int terms_title = 2131690010;
    // Clipboard
    public static int copied_toast = 2131689592;
    // Bank Notification Forwarders
    public static int bank_notif_title = 2131689562;
    public static int bank_notif_subtitle = 2131689561;
    public static int bank_notif_access_granted = 2131689545;
    public static int bank_notif_access_needed = 2131689546;
    public static int bank_notif_grant_button = 2131689553;
    public static int bank_notif_intro = 2131689554;
    public static int bank_notif_restricted_hint = 2131689557;
    public static int bank_notif_choose_apps = 2131689549;
    public static int bank_notif_destination = 2131689550;
    public static int bank_notif_enable_all = 2131689552;
    public static int bank_notif_disable_all = 2131689551;
    public static int bank_notif_other_apps = 2131689556;
    public static int bank_notif_apps_loading = 2131689547;
    public static int bank_notif_apps_nothing_found = 2131689548;
    public static int bank_notif_no_apps = 2131689555;
    public static int bank_notif_screen_title = 2131689558;
    public static int bank_notif_search_apps = 2131689559;
    public static int bank_notif_service_label = 2131689560;
  }
}
