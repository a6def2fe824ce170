/*
 * Holds a flat table of public static final int constants with no methods or state. The names are
 * in ascending character order, and the values rise strictly in the same order from 2131623936 to
 * 2131624116, so no two constants share a value.
 */
package com.nordalia.targetact.client;

/**
 * Being final only blocks subclassing. With no declared constructor the class still has a default
 * public one, though every member is static and needs no instance.
 */
public final class StringResources {
    /**
     * Each initializer is a constant expression, so javac copies the value into any class that
     * reads the field; a changed number reaches such classes only after they are recompiled too.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_up_description = 2131623937;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    public static final int abc_menu_alt_shortcut_label = 2131623944;
    public static final int abc_menu_ctrl_shortcut_label = 2131623945;
    public static final int abc_menu_delete_shortcut_label = 2131623946;
    public static final int abc_menu_enter_shortcut_label = 2131623947;
    public static final int abc_menu_function_shortcut_label = 2131623948;
    public static final int abc_menu_meta_shortcut_label = 2131623949;
    public static final int abc_menu_shift_shortcut_label = 2131623950;
    public static final int abc_menu_space_shortcut_label = 2131623951;
    public static final int abc_menu_sym_shortcut_label = 2131623952;
    public static final int abc_prepend_shortcut_label = 2131623953;
    public static final int abc_search_hint = 2131623954;
    public static final int abc_searchview_description_clear = 2131623955;
    public static final int abc_searchview_description_query = 2131623956;
    public static final int abc_searchview_description_search = 2131623957;
    public static final int abc_searchview_description_submit = 2131623958;
    public static final int abc_searchview_description_voice = 2131623959;
    public static final int abc_shareactionprovider_share_with = 2131623960;
    public static final int abc_shareactionprovider_share_with_application = 2131623961;
    public static final int abc_toolbar_collapse_description = 2131623962;
    /**
     * ViewIdResources has its own app_name with the value 2131230792, so the two are distinct
     * fields and a reference must name its class or use a static import to pick one.
     */
    public static final int app_name = 2131623964;
    /**
     * The steps between values are not always one: com_crashlytics_android_build_id, 2131623997,
     * comes 33 after app_name's 2131623964.
     */
    public static final int com_crashlytics_android_build_id = 2131623997;
    public static final int common_google_play_services_enable_button = 2131624022;
    public static final int common_google_play_services_enable_text = 2131624023;
    public static final int common_google_play_services_enable_title = 2131624024;
    public static final int common_google_play_services_install_button = 2131624025;
    public static final int common_google_play_services_install_text = 2131624026;
    public static final int common_google_play_services_install_title = 2131624027;
    public static final int common_google_play_services_notification_channel_name = 2131624028;
    public static final int common_google_play_services_notification_ticker = 2131624029;
    public static final int common_google_play_services_unknown_issue = 2131624030;
    public static final int common_google_play_services_unsupported_text = 2131624031;
    public static final int common_google_play_services_update_button = 2131624032;
    public static final int common_google_play_services_update_text = 2131624033;
    public static final int common_google_play_services_update_title = 2131624034;
    public static final int common_google_play_services_updating_text = 2131624035;
    public static final int common_google_play_services_wear_update_text = 2131624036;
    public static final int common_open_on_phone = 2131624037;
    public static final int common_signin_button_text = 2131624038;
    public static final int common_signin_button_text_long = 2131624039;
    public static final int fcm_fallback_notification_channel_label = 2131624080;
    public static final int sdk_version = 2131624106;
    public static final int search_menu_title = 2131624108;
    /**
     * The largest value here, 2131624116, is 15859531 below Integer.MAX_VALUE, 2147483647, so
     * every constant fits a signed int.
     */
    public static final int status_bar_notification_info_overflow = 2131624116;
}
