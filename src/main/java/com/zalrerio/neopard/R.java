package com.zalrerio.neopard;

public final class R {

    public static final class attr {
        public static final int apnPreferenceStyle = 2130771986;
        public static final int borderDrawable = 2130771982;
        public static final int emptyColor = 2130771970;
        public static final int fillColor = 2130771984;
        public static final int fillColorSecondary = 2130771985;
        public static final int followAxis = 2130771975;
        public static final int icon = 2130771969;
        public static final int labelColor = 2130771979;
        public static final int labelSize = 2130771977;
        public static final int labelTemplate = 2130771978;
        public static final int minTickWidth = 2130771971;
        public static final int neighborMargin = 2130771976;
        public static final int optimalWidth = 2130771972;
        public static final int optimalWidthWeight = 2130771973;
        public static final int primaryDrawable = 2130771980;
        public static final int secondaryDrawable = 2130771981;
        public static final int state_encrypted = 2130771968;
        public static final int strokeColor = 2130771983;
        public static final int sweepDrawable = 2130771974;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099649;
        public static final int activity_splash_margin = 2131099648;
    }

    public static final class drawable {
        public static final int blocked_app_image = 2130837504;
        public static final int data_usage_bar = 2130837505;
        public static final int group_indicator = 2130837506;
        public static final int ic_backgroung = 2130837507;
        public static final int ic_high_res_leopard = 2130837508;
        public static final int ic_launcher = 2130837509;
        public static final int ic_launcher_block = 2130837510;
        public static final int ic_launcher_bypass = 2130837511;
        public static final int ic_launcher_bypass_final = 2130837512;
        public static final int ic_launcher_connect_highlight = 2130837513;
        public static final int ic_launcher_saving_policy = 2130837514;
        public static final int ic_launcher_ssving_policy = 2130837515;
        public static final int ic_launcher_start = 2130837516;
        public static final int ic_launcher_stop = 2130837517;
        public static final int ic_narrow = 2130837518;
        public static final int ic_sample_img_after = 2130837519;
        public static final int ic_sample_img_before = 2130837520;
        public static final int ic_widget_connect_dark = 2130837521;
        public static final int ic_widget_https_dark = 2130837522;
        public static final int ic_widget_https_highlight = 2130837523;
        public static final int ic_widget_imaage_dark = 2130837524;
        public static final int ic_widget_imaage_highlight = 2130837525;
        public static final int ic_widget_neopard_dark = 2130837526;
        public static final int ic_widget_neopard_highlight = 2130837527;
        public static final int line = 2130837528;
        public static final int neopard_header = 2130837529;
        public static final int neopard_splash = 2130837530;
        public static final int shape = 2130837531;
        public static final int shape_columns = 2130837532;
        public static final int shape_control_view = 2130837533;
        public static final int shape_gray = 2130837534;
        public static final int square_green = 2130837535;
        public static final int square_white = 2130837536;
        public static final int vpn_connect_header = 2130837537;
    }

    public static final class styleable {
        public static final int BatteryHistoryChart_android_shadowColor = 5;
        public static final int BatteryHistoryChart_android_shadowDx = 6;
        public static final int BatteryHistoryChart_android_shadowDy = 7;
        public static final int BatteryHistoryChart_android_shadowRadius = 8;
        public static final int BatteryHistoryChart_android_textAppearance = 0;
        public static final int BatteryHistoryChart_android_textColor = 4;
        public static final int BatteryHistoryChart_android_textSize = 1;
        public static final int BatteryHistoryChart_android_textStyle = 3;
        public static final int BatteryHistoryChart_android_typeface = 2;
        public static final int ChartGridView_borderDrawable = 3;
        public static final int ChartGridView_labelColor = 0;
        public static final int ChartGridView_primaryDrawable = 1;
        public static final int ChartGridView_secondaryDrawable = 2;
        public static final int ChartNetworkSeriesView_fillColor = 1;
        public static final int ChartNetworkSeriesView_fillColorSecondary = 2;
        public static final int ChartNetworkSeriesView_strokeColor = 0;
        public static final int ChartSweepView_followAxis = 1;
        public static final int ChartSweepView_labelColor = 5;
        public static final int ChartSweepView_labelSize = 3;
        public static final int ChartSweepView_labelTemplate = 4;
        public static final int ChartSweepView_neighborMargin = 2;
        public static final int ChartSweepView_sweepDrawable = 0;
        public static final int ChartView_optimalWidth = 0;
        public static final int ChartView_optimalWidthWeight = 1;
        public static final int IconPreferenceScreen_icon = 0;
        public static final int PercentageBarChart_emptyColor = 0;
        public static final int PercentageBarChart_minTickWidth = 1;
        public static final int WifiEncryptionState_state_encrypted = 0;
        public static final int[] BatteryHistoryChart = {16842804, 16842901, 16842902, 16842903, 16842904, 16843105, 16843106, 16843107, 16843108};
        public static final int[] ChartGridView = {R.attr.labelColor, R.attr.primaryDrawable, R.attr.secondaryDrawable, R.attr.borderDrawable};
        public static final int[] ChartNetworkSeriesView = {R.attr.strokeColor, R.attr.fillColor, R.attr.fillColorSecondary};
        public static final int[] ChartSweepView = {R.attr.sweepDrawable, R.attr.followAxis, R.attr.neighborMargin, R.attr.labelSize, R.attr.labelTemplate, R.attr.labelColor};
        public static final int[] ChartView = {R.attr.optimalWidth, R.attr.optimalWidthWeight};
        public static final int[] IconPreferenceScreen = {R.attr.icon};
        public static final int[] PercentageBarChart = {R.attr.emptyColor, R.attr.minTickWidth};
        public static final int[] WifiEncryptionState = {R.attr.state_encrypted};
    }

    public static final class string {
        public static final int action_cancel = 2131165191;
        public static final int action_clear_stats = 2131165189;
        public static final int action_keyguard_disable = 2131165247;
        public static final int action_report_bug = 2131165241;
        public static final int action_save = 2131165190;
        public static final int action_setting = 2131165188;
        public static final int app_name = 2131165184;
        public static final int blocking_panel_description_string = 2131165230;
        public static final int close = 2131165200;
        public static final int confirm_disable_keyguard = 2131165243;
        public static final int connection_failed = 2131165197;
        public static final int consumed_in_data_plan = 2131165226;
        public static final int data_report_summary = 2131165217;
        public static final int data_summary_header = 2131165204;
        public static final int data_usage_empty = 2131165203;
        public static final int data_usage_label_data_consumed = 2131165202;
        public static final int data_usage_label_data_saved = 2131165201;
        public static final int dev_admin_name = 2131165185;
        public static final int device_admin_description = 2131165187;
        public static final int disable_background = 2131165195;
        public static final int disable_keyguard_btn = 2131165244;
        public static final int disconnected = 2131165198;
        public static final int enable_wifi = 2131165196;
        public static final int help = 2131165218;
        public static final int help_url = 2131165219;
        public static final int icon_desc = 2131165207;
        public static final int image_compressed_description = 2131165210;
        public static final int image_notcompressed_description = 2131165208;
        public static final int img_logo_desc = 2131165206;
        public static final int narrow_description = 2131165209;
        public static final int no_modem = 2131165199;
        public static final int ok = 2131165186;
        public static final int passthrough_panel_description_string = 2131165228;
        public static final int percent_saved_in_data_plan = 2131165225;
        public static final int percentage = 2131165215;
        public static final int reboot_required = 2131165248;
        public static final int row_image_desc = 2131165216;
        public static final int saved_in_data_plan = 2131165227;
        public static final int saving_panel_description_string = 2131165229;
        public static final int security_support = 2131165194;
        public static final int settings_header = 2131165205;
        public static final int share_message = 2131165236;
        public static final int sort = 2131165220;
        public static final int sort_by_name = 2131165221;
        public static final int sort_by_saving_in_bytes = 2131165223;
        public static final int sort_by_saving_in_percent = 2131165224;
        public static final int sort_by_volume = 2131165222;
        public static final int ssl_alert_dialog_message = 2131165237;
        public static final int ssl_alert_dialog_title = 2131165238;
        public static final int ssl_alert_no = 2131165240;
        public static final int ssl_alert_yes = 2131165239;
        public static final int string_no_traffic = 2131165214;
        public static final int string_saved = 2131165211;
        public static final int string_saved_traffic = 2131165212;
        public static final int string_total = 2131165213;
        public static final int title_section1 = 2131165192;
        public static final int title_section2 = 2131165193;
        public static final int toast_no_mobile_network_available = 2131165242;
        public static final int toast_screen_lock_action = 2131165245;
        public static final int toast_screen_lock_removed = 2131165246;
        public static final int vpn_config_dialog_https_support = 2131165232;
        public static final int vpn_config_dialog_image_quality = 2131165231;
        public static final int vpn_config_dialog_image_quality_high = 2131165235;
        public static final int vpn_config_dialog_image_quality_low = 2131165233;
        public static final int vpn_config_dialog_image_quality_medium = 2131165234;
    }

    public static final class xml {
        public static final int policy = 2130968576;
        public static final int widget = 2130968577;
    }

    public static final class array {
        public static final int server_list = 2131230720;
    }

    public static final class color {
        public static final int background_dark = 2131034123;
        public static final int background_dark_gray = 2131034117;
        public static final int background_holo_dark = 2131034171;
        public static final int background_holo_light = 2131034172;
        public static final int background_light = 2131034124;
        public static final int black = 2131034121;
        public static final int bleu_progress_bar_color = 2131034219;
        public static final int bright_foreground_dark = 2131034125;
        public static final int bright_foreground_dark_disabled = 2131034127;
        public static final int bright_foreground_dark_inverse = 2131034129;
        public static final int bright_foreground_disabled_holo_dark = 2131034175;
        public static final int bright_foreground_disabled_holo_light = 2131034176;
        public static final int bright_foreground_holo_dark = 2131034173;
        public static final int bright_foreground_holo_light = 2131034174;
        public static final int bright_foreground_inverse_holo_dark = 2131034177;
        public static final int bright_foreground_inverse_holo_light = 2131034178;
        public static final int bright_foreground_light = 2131034126;
        public static final int bright_foreground_light_disabled = 2131034128;
        public static final int bright_foreground_light_inverse = 2131034130;
        public static final int cell_empty = 2131034116;
        public static final int darker_gray = 2131034147;
        public static final int data_consumed = 2131034113;
        public static final int data_saved = 2131034112;
        public static final int dim_foreground_dark = 2131034131;
        public static final int dim_foreground_dark_disabled = 2131034132;
        public static final int dim_foreground_dark_inverse = 2131034133;
        public static final int dim_foreground_dark_inverse_disabled = 2131034134;
        public static final int dim_foreground_disabled_holo_dark = 2131034180;
        public static final int dim_foreground_disabled_holo_light = 2131034185;
        public static final int dim_foreground_holo_dark = 2131034179;
        public static final int dim_foreground_holo_light = 2131034184;
        public static final int dim_foreground_inverse_disabled_holo_dark = 2131034182;
        public static final int dim_foreground_inverse_disabled_holo_light = 2131034187;
        public static final int dim_foreground_inverse_holo_dark = 2131034181;
        public static final int dim_foreground_inverse_holo_light = 2131034186;
        public static final int dim_foreground_light = 2131034136;
        public static final int dim_foreground_light_disabled = 2131034137;
        public static final int dim_foreground_light_inverse = 2131034138;
        public static final int dim_foreground_light_inverse_disabled = 2131034139;
        public static final int facelock_spotlight_mask = 2131034170;
        public static final int fragment_data_control_header = 2131034114;
        public static final int gray_dark = 2131034214;
        public static final int gray_light = 2131034215;
        public static final int gray_light_text = 2131034216;
        public static final int green_flushy = 2131034217;
        public static final int grid_background = 2131034115;
        public static final int group_button_dialog_focused_holo_dark = 2131034194;
        public static final int group_button_dialog_focused_holo_light = 2131034196;
        public static final int group_button_dialog_pressed_holo_dark = 2131034193;
        public static final int group_button_dialog_pressed_holo_light = 2131034195;
        public static final int highlighted_text_dark = 2131034141;
        public static final int highlighted_text_holo_dark = 2131034189;
        public static final int highlighted_text_holo_light = 2131034190;
        public static final int highlighted_text_light = 2131034142;
        public static final int hint_foreground_dark = 2131034135;
        public static final int hint_foreground_holo_dark = 2131034183;
        public static final int hint_foreground_holo_light = 2131034188;
        public static final int hint_foreground_light = 2131034140;
        public static final int holo_blue_bright = 2131034209;
        public static final int holo_blue_dark = 2131034203;
        public static final int holo_blue_light = 2131034200;
        public static final int holo_green_dark = 2131034204;
        public static final int holo_green_light = 2131034201;
        public static final int holo_orange_dark = 2131034208;
        public static final int holo_orange_light = 2131034207;
        public static final int holo_purple = 2131034206;
        public static final int holo_red_dark = 2131034205;
        public static final int holo_red_light = 2131034202;
        public static final int keyguard_avatar_frame_color = 2131034210;
        public static final int keyguard_avatar_frame_pressed_color = 2131034213;
        public static final int keyguard_avatar_frame_shadow_color = 2131034211;
        public static final int keyguard_avatar_nick_color = 2131034212;
        public static final int keyguard_text_color_decline = 2131034162;
        public static final int keyguard_text_color_normal = 2131034158;
        public static final int keyguard_text_color_soundoff = 2131034160;
        public static final int keyguard_text_color_soundon = 2131034161;
        public static final int keyguard_text_color_unlock = 2131034159;
        public static final int kg_multi_user_text_active = 2131034167;
        public static final int kg_multi_user_text_inactive = 2131034168;
        public static final int kg_widget_pager_gradient = 2131034169;
        public static final int legacy_long_pressed_highlight = 2131034199;
        public static final int legacy_pressed_highlight = 2131034197;
        public static final int legacy_selected_highlight = 2131034198;
        public static final int lighter_gray = 2131034146;
        public static final int link_text_dark = 2131034143;
        public static final int link_text_holo_dark = 2131034191;
        public static final int link_text_holo_light = 2131034192;
        public static final int link_text_light = 2131034144;
        public static final int lockscreen_clock_am_pm = 2131034165;
        public static final int lockscreen_clock_background = 2131034163;
        public static final int lockscreen_clock_foreground = 2131034164;
        public static final int lockscreen_owner_info = 2131034166;
        public static final int perms_costs_money = 2131034151;
        public static final int perms_dangerous_grp_color = 2131034148;
        public static final int perms_dangerous_perm_color = 2131034149;
        public static final int safe_mode_text = 2131034119;
        public static final int search_url_text_normal = 2131034152;
        public static final int search_url_text_pressed = 2131034154;
        public static final int search_url_text_selected = 2131034153;
        public static final int search_widget_corpus_item_background = 2131034155;
        public static final int shadow = 2131034150;
        public static final int sliding_tab_text_color_active = 2131034156;
        public static final int sliding_tab_text_color_shadow = 2131034157;
        public static final int suggestion_highlight_text = 2131034145;
        public static final int super_darker_gray = 2131034218;
        public static final int text_color_white = 2131034118;
        public static final int transparent = 2131034122;
        public static final int white = 2131034120;
    }

    public static final class id {
        public static final int action_clear_stats = 2131427378;
        public static final int action_connect = 2131427382;
        public static final int action_open_support = 2131427381;
        public static final int action_report_bug = 2131427379;
        public static final int action_setting = 2131427380;
        public static final int action_sort = 2131427377;
        public static final int app_pie_chart = 2131427339;
        public static final int blocked_app_image = 2131427355;
        public static final int blocked_app_list = 2131427357;
        public static final int blocked_zone = 2131427354;
        public static final int blocking_panel_description = 2131427356;
        public static final int compression_level = 2131427366;
        public static final int data_consumed = 2131427359;
        public static final int data_consumed_percentage = 2131427360;
        public static final int data_saved = 2131427361;
        public static final int data_saved_percentage = 2131427362;
        public static final int enable_security = 2131427370;
        public static final int enable_wifi = 2131427371;
        public static final int header_control_consumed = 2131427342;
        public static final int header_control_percentage = 2131427344;
        public static final int header_control_saved = 2131427343;
        public static final int header_control_title = 2131427340;
        public static final int horizontal = 2131427328;
        public static final int http_compression_enable_disable = 2131427376;
        public static final int icon = 2131427332;
        public static final int image_compressed = 2131427365;
        public static final int image_compression_enable_disable = 2131427375;
        public static final int item_image = 2131427363;
        public static final int item_text = 2131427364;
        public static final int keyguard_disable_btn = 2131427372;
        public static final int listViewApps = 2131427345;
        public static final int menu_item_share = 2131427383;
        public static final int neopard_app_image = 2131427351;
        public static final int neopard_app_list = 2131427353;
        public static final int neopard_connect_disconnect = 2131427374;
        public static final int neopard_open = 2131427373;
        public static final int neopard_zone = 2131427350;
        public static final int pager = 2131427330;
        public static final int passthrough_app_image = 2131427347;
        public static final int passthrough_app_list = 2131427349;
        public static final int passthrough_panel_description = 2131427348;
        public static final int passthrough_zone = 2131427346;
        public static final int progress = 2131427335;
        public static final int report1 = 2131427336;
        public static final int report2 = 2131427337;
        public static final int saving_panel_description = 2131427352;
        public static final int sort_by_name = 2131427384;
        public static final int sort_by_saving_in_bytes = 2131427386;
        public static final int sort_by_saving_in_percent = 2131427387;
        public static final int sort_by_volume = 2131427385;
        public static final int splash_view_pager = 2131427331;
        public static final int summary = 2131427334;
        public static final int summary_layout = 2131427338;
        public static final int text_summary = 2131427358;
        public static final int title = 2131427333;
        public static final int underline = 2131427341;
        public static final int vertical = 2131427329;
        public static final int vpn_config_dialog_image_quality_high = 2131427369;
        public static final int vpn_config_dialog_image_quality_low = 2131427367;
        public static final int vpn_config_dialog_image_quality_medium = 2131427368;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int activity_splash = 2130903041;
        public static final int app_item_list = 2130903042;
        public static final int fragment_control = 2130903043;
        public static final int fragment_data_control2 = 2130903044;
        public static final int fragment_summary = 2130903045;
        public static final int row_data_grid = 2130903046;
        public static final int vpn_config_dialog = 2130903047;
        public static final int widget_layout = 2130903048;
    }

    public static final class menu {
        public static final int main = 2131361792;
        public static final int sort_list_menu = 2131361793;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }
}
