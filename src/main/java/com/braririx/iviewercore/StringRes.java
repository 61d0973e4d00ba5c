/*
 * Maps string names to fixed int values as public static final fields of one class, with no
 * methods, state or call order. Values rise with the names in character-code order, from
 * 2131492864 to 2131492934. The 62 fields share those 71 numbers. Most blank lines between fields
 * mark no break in the numbering.
 */
package com.braririx.iviewercore;

/**
 * Every field is a compile-time constant, so readers compiled against this class hold the numbers
 * themselves and see a changed value only once they are compiled again.
 */
public final class StringRes {
    /**
     * From here the values run by one through app_name at 2131492894, thirty-one fields across
     * three blank lines.
     */
    public static final int abc_action_bar_home_description = 2131492864;
    public static final int abc_action_bar_up_description = 2131492865;
    public static final int abc_action_menu_overflow_description = 2131492866;
    public static final int abc_action_mode_done = 2131492867;
    public static final int abc_activity_chooser_view_see_all = 2131492868;
    /**
     * abc_activity_chooser_view_see_all precedes this name because, after abc_activity, the
     * underscore (code 95) sorts before c (code 99).
     */
    public static final int abc_activitychooserview_choose_application = 2131492869;
    public static final int abc_capital_off = 2131492870;
    public static final int abc_capital_on = 2131492871;
    public static final int abc_font_family_body_1_material = 2131492872;
    public static final int abc_font_family_body_2_material = 2131492873;
    public static final int abc_font_family_button_material = 2131492874;
    public static final int abc_font_family_caption_material = 2131492875;

    public static final int abc_font_family_display_1_material = 2131492876;
    public static final int abc_font_family_display_2_material = 2131492877;
    public static final int abc_font_family_display_3_material = 2131492878;
    public static final int abc_font_family_display_4_material = 2131492879;
    public static final int abc_font_family_headline_material = 2131492880;
    public static final int abc_font_family_menu_material = 2131492881;
    public static final int abc_font_family_subhead_material = 2131492882;
    public static final int abc_font_family_title_material = 2131492883;
    public static final int abc_search_hint = 2131492884;

    public static final int abc_searchview_description_clear = 2131492885;
    public static final int abc_searchview_description_query = 2131492886;
    public static final int abc_searchview_description_search = 2131492887;
    public static final int abc_searchview_description_submit = 2131492888;
    public static final int abc_searchview_description_voice = 2131492889;
    public static final int abc_shareactionprovider_share_with = 2131492890;
    public static final int abc_shareactionprovider_share_with_application = 2131492891;
    public static final int abc_toolbar_collapse_description = 2131492892;
    public static final int app_launch_scheme = 2131492893;
    public static final int app_name = 2131492894;

    /**
     * 2131492895 belongs to no field, so back_button sits two above app_name.
     */
    public static final int back_button = 2131492896;
    public static final int braririx_logo_description = 2131492897;

    /**
     * Values jump nine here, from braririx_logo_description at 2131492897 to 2131492906. No
     * field holds the numbers in between.
     */
    public static final int debugger_port_in_use_message = 2131492906;
    /**
     * From debugger_port_in_use_message on, the values run by one with no gap to the last field,
     * waiting_for_scripts_to_load_title at 2131492934, the largest value here.
     */
    public static final int debugger_port_in_use_title = 2131492907;
    public static final int expired = 2131492908;
    public static final int expired_title = 2131492909;
    public static final int gui_loading_failed = 2131492910;
    public static final int gui_loading_failed_title = 2131492911;
    public static final int gui_loading_retry = 2131492912;

    public static final int gui_loading_settings = 2131492913;
    public static final int hockey_app_id = 2131492914;

    public static final int invalid_button_URL_message = 2131492915;
    public static final int invalid_button_URL_title = 2131492916;
    public static final int oem_name = 2131492917;

    public static final int prefs_name = 2131492918;
    /**
     * prefs_name precedes this name because, at the first place they differ, f sorts before v.
     */
    public static final int previous_page_menu_item = 2131492919;
    public static final int reload_gui_menu_item = 2131492920;
    public static final int retry_button = 2131492921;
    public static final int run_without_debugger = 2131492922;
    public static final int search_menu_title = 2131492923;
    public static final int setting_app_name = 2131492924;
    /**
     * setting_app_name (2131492924) comes just before this name (2131492925) since the underscore
     * (code 95) sorts below s (code 115).
     */
    public static final int settings_button = 2131492925;

    public static final int settings_menu_item = 2131492926;
    public static final int start_page_menu_item = 2131492927;
    public static final int status_bar_notification_info_overflow = 2131492928;

    public static final int unregistered_device = 2131492929;
    public static final int unregistered_device_title = 2131492930;
    public static final int waiting_for_remote_debugger = 2131492931;
    public static final int waiting_for_remote_debugger_title = 2131492932;
    public static final int waiting_for_scripts_to_load = 2131492933;
    public static final int waiting_for_scripts_to_load_title = 2131492934;
}
