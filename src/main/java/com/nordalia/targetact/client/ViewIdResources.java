/*
 * Holds a second flat table of public static final int constants with no methods or state. Names
 * run in ascending character order and values rise strictly with them, from 2131230765 to
 * 2131231105, so no value repeats inside the class. The whole range sits below the lowest
 * StringResources value, 2131623936, so the two classes never share a number.
 */
package com.nordalia.targetact.client;

/**
 * The 173 fields use 173 of the 341 integers from 2131230765 to 2131231105, so a field's value
 * does not tell its position in the table, and unused numbers are scattered through the range.
 */
public final class ViewIdResources {
    /**
     * action0 sorts before action_bar because the digit 0 comes before the underscore in character
     * order, the same comparison that orders every name in this table.
     */
    public static final int action0 = 2131230765;
    public static final int action_bar = 2131230766;
    public static final int action_bar_activity_content = 2131230767;
    public static final int action_bar_container = 2131230768;
    public static final int action_bar_root = 2131230769;
    public static final int action_bar_spinner = 2131230770;
    public static final int action_bar_subtitle = 2131230771;
    public static final int action_bar_title = 2131230772;
    public static final int action_container = 2131230773;
    public static final int action_context_bar = 2131230774;
    public static final int action_divider = 2131230775;
    public static final int action_image = 2131230776;
    public static final int action_menu_divider = 2131230777;
    public static final int action_menu_presenter = 2131230778;
    public static final int action_mode_bar = 2131230779;
    public static final int action_mode_bar_stub = 2131230780;
    public static final int action_mode_close_button = 2131230781;
    public static final int action_text = 2131230782;
    public static final int actions = 2131230783;
    public static final int activity_chooser_view_content = 2131230784;
    public static final int add = 2131230785;
    public static final int adjust_height = 2131230786;
    public static final int adjust_width = 2131230787;
    public static final int alertTitle = 2131230788;
    /**
     * all is 2131230789 and app_icon is 2131230791, so 2131230790 is one of the unused values
     * inside the range.
     */
    public static final int all = 2131230789;
    public static final int app_icon = 2131230791;
    /**
     * Same name as StringResources.app_name but a different value, 2131230792 against 2131623964.
     * As static fields of separate classes they never clash.
     */
    public static final int app_name = 2131230792;
    public static final int app_sdk_version = 2131230793;
    public static final int async = 2131230794;
    public static final int auto = 2131230795;
    public static final int blocking = 2131230798;
    public static final int bottom = 2131230799;
    /**
     * butbgcolor precedes button because b sorts before t at the fourth character. Its value,
     * 2131230806, comes seven after the value of bottom, 2131230799.
     */
    public static final int butbgcolor = 2131230806;
    public static final int button = 2131230807;
    public static final int button1_1 = 2131230808;
    public static final int button1_2 = 2131230809;
    public static final int button2_1 = 2131230810;
    public static final int button2_2 = 2131230811;
    public static final int button3_1 = 2131230812;
    public static final int button3_2 = 2131230813;
    public static final int button3_3 = 2131230814;
    /**
     * buttonPanel follows button3_3 because digits sort before capital letters. The values
     * continue by one, from 2131230814 to 2131230815.
     */
    public static final int buttonPanel = 2131230815;
    public static final int cancel_action = 2131230816;
    /**
     * checkbox jumps to 2131230824 from the 2131230816 of cancel_action, and chronometer takes
     * 2131230826, so 2131230825 is unused.
     */
    public static final int checkbox = 2131230824;
    public static final int chronometer = 2131230826;
    public static final int close_img = 2131230829;
    public static final int close_img_inapp = 2131230830;
    public static final int company_id = 2131230842;
    public static final int content = 2131230845;
    public static final int contentPanel = 2131230846;
    public static final int cross_bcolor = 2131230848;
    public static final int cross_fcolor = 2131230849;
    public static final int custom = 2131230850;
    public static final int customPanel = 2131230851;
    public static final int dark = 2131230852;
    public static final int decor_content_parent = 2131230853;
    public static final int default_activity_button = 2131230854;
    public static final int edit_query = 2131230863;
    public static final int end = 2131230864;
    public static final int end_padder = 2131230865;
    /**
     * expand_activities_button jumps to 2131230891 from the 2131230865 of end_padder, a step of
     * 26.
     */
    public static final int expand_activities_button = 2131230891;
    public static final int expanded_menu = 2131230892;
    public static final int forever = 2131230907;
    public static final int gif_action_bar = 2131230911;
    public static final int group_divider = 2131230913;
    public static final int home = 2131230915;
    public static final int icon = 2131230917;
    public static final int icon_group = 2131230918;
    public static final int icon_only = 2131230919;
    public static final int image = 2131230921;
    public static final int image1button = 2131230922;
    public static final int image2buttons = 2131230923;
    public static final int image3buttons = 2131230924;
    public static final int image_strip = 2131230925;
    public static final int imagebanner = 2131230926;
    public static final int imagegif = 2131230927;
    public static final int imagegifplay = 2131230928;
    public static final int imageleft = 2131230929;
    public static final int imagenotileft = 2131230930;
    public static final int imagenotimiddle = 2131230931;
    public static final int imagenotimiddle1 = 2131230932;
    public static final int imagenotimiddle2 = 2131230933;
    public static final int imagenotiright = 2131230934;
    public static final int imageopenicon = 2131230935;
    public static final int imageopenicon_bottom = 2131230936;
    public static final int imageright = 2131230937;
    public static final int imagesubtitle = 2131230938;
    public static final int imagesubtitle1 = 2131230939;
    public static final int imagesubtitle2 = 2131230940;
    public static final int imagesubtitleopen = 2131230941;
    public static final int imagetitle = 2131230942;
    public static final int imagetitle1 = 2131230943;
    public static final int imagetitle2 = 2131230944;
    public static final int imagetitleopen = 2131230945;
    public static final int info = 2131230946;
    public static final int italic = 2131230948;
    public static final int left = 2131230953;
    public static final int light = 2131230954;
    public static final int line1 = 2131230955;
    public static final int line3 = 2131230956;
    /**
     * listMode precedes list_item because capital M sorts before the underscore. A
     * case-insensitive order would put list_item first, so the table follows plain character
     * order.
     */
    public static final int listMode = 2131230957;
    public static final int list_item = 2131230958;
    public static final int maintitlebar = 2131230960;
    public static final int media_actions = 2131230962;
    public static final int message = 2131230963;
    public static final int message_strip = 2131230964;
    public static final int modal = 2131230967;
    public static final int multiply = 2131230970;
    public static final int none = 2131230974;
    public static final int normal = 2131230975;
    public static final int notification_background = 2131230976;
    public static final int notification_main_column = 2131230977;
    public static final int notification_main_column_container = 2131230978;
    public static final int pa_device_id = 2131230984;
    public static final int parentPanel = 2131230987;
    public static final int progress_circular = 2131230991;
    public static final int progress_horizontal = 2131230992;
    public static final int radio = 2131230993;
    public static final int right = 2131230997;
    public static final int right_icon = 2131230998;
    public static final int right_side = 2131230999;
    /**
     * screen, at 2131231011, follows right_side, at 2131230999, a step of twelve.
     */
    public static final int screen = 2131231011;
    public static final int scrollIndicatorDown = 2131231013;
    public static final int scrollIndicatorUp = 2131231014;
    public static final int scrollView = 2131231015;
    public static final int search_badge = 2131231017;
    public static final int search_bar = 2131231018;
    public static final int search_button = 2131231019;
    public static final int search_close_btn = 2131231020;
    public static final int search_edit_frame = 2131231021;
    public static final int search_go_btn = 2131231022;
    public static final int search_mag_icon = 2131231023;
    public static final int search_plate = 2131231024;
    public static final int search_src_text = 2131231025;
    public static final int search_voice_btn = 2131231026;
    public static final int select_dialog_listview = 2131231027;
    public static final int shortcut = 2131231029;
    public static final int spacer = 2131231040;
    public static final int split_action_bar = 2131231042;
    public static final int src_atop = 2131231043;
    public static final int src_in = 2131231044;
    public static final int src_over = 2131231045;
    public static final int standard = 2131231046;
    public static final int start = 2131231047;
    public static final int status_bar_latest_event_content = 2131231048;
    public static final int strip = 2131231050;
    public static final int submenuarrow = 2131231051;
    public static final int submit_area = 2131231052;
    public static final int subtitlebar = 2131231053;
    public static final int tabMode = 2131231055;
    public static final int tag_transition_group = 2131231061;
    public static final int tag_unhandled_key_event_manager = 2131231062;
    public static final int tag_unhandled_key_listeners = 2131231063;
    public static final int text = 2131231064;
    public static final int text2 = 2131231065;
    /**
     * textSpacerNoButtons follows text2 because 2 sorts before S, and text, text2 and
     * textSpacerNoButtons take the consecutive values 2131231064 to 2131231066.
     */
    public static final int textSpacerNoButtons = 2131231066;
    public static final int textSpacerNoTitle = 2131231067;
    public static final int time = 2131231074;
    public static final int title = 2131231075;
    /**
     * titleDividerNoCustom sorts between title and title_layout_one because D comes before the
     * underscore. titlebar comes after title_template because the underscore comes before b.
     */
    public static final int titleDividerNoCustom = 2131231076;
    public static final int title_layout_one = 2131231077;
    public static final int title_layout_two = 2131231078;
    public static final int title_strip = 2131231079;
    public static final int title_template = 2131231080;
    public static final int titlebar = 2131231081;
    public static final int top = 2131231082;
    public static final int topPanel = 2131231083;
    public static final int uniform = 2131231091;
    public static final int up = 2131231094;
    /**
     * visitor_id and webView hold consecutive values, 2131231100 and 2131231101, while wide skips
     * to 2131231103.
     */
    public static final int visitor_id = 2131231100;
    public static final int webView = 2131231101;
    public static final int wide = 2131231103;
    /**
     * wrap_content holds the largest value here, 2131231105, which is 392831 below the lowest
     * StringResources value, 2131623936.
     */
    public static final int wrap_content = 2131231105;
}
