/*
 * Maps view identifier names to fixed int values as public static final fields of one class, with
 * no methods, state or call order. Values rise with the names in character-code order, which puts
 * digits and capitals before an underscore and an underscore before lower-case letters. For
 * example, listMode (2131230792) precedes list_item (2131230793). The 107 fields span 2131230726
 * to 2131230859, which is 134 numbers, so 27 numbers belong to no field, spread over fourteen
 * gaps. Each blank line between fields here marks one such gap.
 */
package com.braririx.iviewercore;

/**
 * Each field is a compile-time constant, so readers compiled against it carry the number itself
 * rather than a reference.
 */
public final class IdRes {
    public static final int action_bar = 2131230726;
    public static final int action_bar_activity_content = 2131230727;
    public static final int action_bar_container = 2131230728;
    public static final int action_bar_root = 2131230729;
    public static final int action_bar_spinner = 2131230730;
    public static final int action_bar_subtitle = 2131230731;
    public static final int action_bar_title = 2131230732;
    public static final int action_container = 2131230733;
    public static final int action_context_bar = 2131230734;
    public static final int action_divider = 2131230735;
    public static final int action_image = 2131230736;
    public static final int action_menu_divider = 2131230737;
    public static final int action_menu_presenter = 2131230738;
    public static final int action_mode_bar = 2131230739;
    public static final int action_mode_bar_stub = 2131230740;
    public static final int action_mode_close_button = 2131230741;
    public static final int action_text = 2131230742;
    public static final int actions = 2131230743;
    public static final int activity_chooser_view_content = 2131230744;
    public static final int add = 2131230745;
    public static final int alertTitle = 2131230746;

    /**
     * Two numbers, 2131230747 and 2131230748, belong to no field before async.
     */
    public static final int async = 2131230749;

    /**
     * One number, 2131230750, is skipped.
     */
    public static final int blocking = 2131230751;
    public static final int bottom = 2131230752;
    public static final int buttonPanel = 2131230753;

    /**
     * Three numbers, 2131230754 to 2131230756, are skipped.
     */
    public static final int checkbox = 2131230757;
    public static final int chronometer = 2131230758;

    /**
     * Three more, 2131230759 to 2131230761, are skipped before this run of five.
     */
    public static final int contentPanel = 2131230762;
    public static final int custom = 2131230763;
    public static final int customPanel = 2131230764;
    public static final int decor_content_parent = 2131230765;
    public static final int default_activity_button = 2131230766;

    /**
     * 2131230767 is skipped.
     */
    public static final int edit_query = 2131230768;
    public static final int end = 2131230769;
    public static final int expand_activities_button = 2131230770;
    public static final int expanded_menu = 2131230771;

    /**
     * Three numbers, 2131230772 to 2131230774, are skipped.
     */
    public static final int forever = 2131230775;
    public static final int gui_hud_label = 2131230776;
    public static final int gui_hud_progress = 2131230777;
    public static final int home = 2131230778;

    /**
     * 2131230779 is skipped, leaving home and hud_label two apart.
     */
    public static final int hud_label = 2131230780;
    public static final int hud_progress = 2131230781;
    public static final int icon = 2131230782;
    public static final int icon_group = 2131230783;

    /**
     * 2131230784 is skipped.
     */
    public static final int image = 2131230785;

    /**
     * 2131230786 is skipped. Ten consecutive values follow, up to message at 2131230796.
     */
    public static final int info = 2131230787;
    public static final int italic = 2131230788;
    public static final int left = 2131230789;
    public static final int line1 = 2131230790;
    public static final int line3 = 2131230791;
    public static final int listMode = 2131230792;
    public static final int list_item = 2131230793;
    public static final int logo = 2131230794;
    public static final int mainDisplayContainer = 2131230795;
    public static final int message = 2131230796;

    /**
     * 2131230797 is skipped.
     */
    public static final int multiply = 2131230798;

    /**
     * 2131230799 is skipped. The longest run, 28 values, goes from here to shortcut at 2131230827.
     */
    public static final int none = 2131230800;
    public static final int normal = 2131230801;
    public static final int notification_background = 2131230802;
    public static final int notification_main_column = 2131230803;
    public static final int notification_main_column_container = 2131230804;
    public static final int parentPanel = 2131230805;
    public static final int progress_circular = 2131230806;
    public static final int progress_horizontal = 2131230807;
    public static final int radio = 2131230808;
    public static final int right = 2131230809;
    public static final int right_icon = 2131230810;
    public static final int right_side = 2131230811;
    public static final int screen = 2131230812;
    public static final int scrollIndicatorDown = 2131230813;
    public static final int scrollIndicatorUp = 2131230814;
    public static final int scrollView = 2131230815;
    public static final int search_badge = 2131230816;
    public static final int search_bar = 2131230817;
    public static final int search_button = 2131230818;
    public static final int search_close_btn = 2131230819;
    public static final int search_edit_frame = 2131230820;
    public static final int search_go_btn = 2131230821;
    public static final int search_mag_icon = 2131230822;
    public static final int search_plate = 2131230823;
    public static final int search_src_text = 2131230824;
    public static final int search_voice_btn = 2131230825;
    public static final int select_dialog_listview = 2131230826;
    public static final int shortcut = 2131230827;

    /**
     * Three numbers, 2131230828 to 2131230830, are skipped. Twenty consecutive values follow, up
     * to topPanel.
     */
    public static final int spacer = 2131230831;
    public static final int split_action_bar = 2131230832;
    public static final int src_atop = 2131230833;
    public static final int src_in = 2131230834;
    public static final int src_over = 2131230835;
    public static final int start = 2131230836;
    public static final int submenuarrow = 2131230837;
    public static final int submit_area = 2131230838;
    public static final int tabMode = 2131230839;
    public static final int tag_transition_group = 2131230840;
    public static final int text = 2131230841;
    public static final int text2 = 2131230842;
    public static final int textSpacerNoButtons = 2131230843;
    public static final int textSpacerNoTitle = 2131230844;
    public static final int time = 2131230845;
    public static final int title = 2131230846;
    public static final int titleDividerNoCustom = 2131230847;
    public static final int title_template = 2131230848;
    public static final int top = 2131230849;
    public static final int topPanel = 2131230850;

    /**
     * This is the widest gap: four numbers, 2131230851 to 2131230854, belong to no field.
     */
    public static final int uniform = 2131230855;
    public static final int up = 2131230856;

    /**
     * Two numbers, 2131230857 and 2131230858, are skipped, and 2131230859 is the largest value in
     * the class.
     */
    public static final int wrap_content = 2131230859;
}
