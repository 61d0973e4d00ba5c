/*
 * Maps layout names to fixed int values as public static final fields of one class, with no
 * methods, state or call order. Values rise by one with the names in character-code order, from
 * 2131361792 to 2131361832. The 40 fields share those 41 numbers, so only one number belongs to no
 * field.
 */
package com.braririx.iviewercore;

public final class LayoutRes {
    public static final int abc_action_bar_title_item = 2131361792;
    public static final int abc_action_bar_up_container = 2131361793;
    public static final int abc_action_menu_item_layout = 2131361794;
    public static final int abc_action_menu_layout = 2131361795;
    public static final int abc_action_mode_bar = 2131361796;
    public static final int abc_action_mode_close_item_material = 2131361797;
    public static final int abc_activity_chooser_view = 2131361798;
    public static final int abc_activity_chooser_view_list_item = 2131361799;

    /**
     * The blank line before this field, like those before abc_dialog_title_material and
     * abc_screen_simple_overlay_action_mode, marks no break. The values go on by one, here from
     * 2131361799 to 2131361800.
     */
    public static final int abc_alert_dialog_button_bar_material = 2131361800;
    public static final int abc_alert_dialog_material = 2131361801;
    public static final int abc_alert_dialog_title_material = 2131361802;

    public static final int abc_dialog_title_material = 2131361803;
    public static final int abc_expanded_menu_layout = 2131361804;
    public static final int abc_list_menu_item_checkbox = 2131361805;
    public static final int abc_list_menu_item_icon = 2131361806;
    public static final int abc_list_menu_item_layout = 2131361807;
    public static final int abc_list_menu_item_radio = 2131361808;
    public static final int abc_popup_menu_header_item_layout = 2131361809;
    public static final int abc_popup_menu_item_layout = 2131361810;
    public static final int abc_screen_content_include = 2131361811;
    public static final int abc_screen_simple = 2131361812;

    /**
     * This name follows abc_screen_simple because a name sorts ahead of any name that extends it.
     */
    public static final int abc_screen_simple_overlay_action_mode = 2131361813;
    public static final int abc_screen_toolbar = 2131361814;
    public static final int abc_search_dropdown_item_icons_2line = 2131361815;
    public static final int abc_search_view = 2131361816;
    public static final int abc_select_dialog_material = 2131361817;
    public static final int abc_tooltip = 2131361818;
    public static final int guihud = 2131361819;
    public static final int infohud = 2131361820;
    public static final int main = 2131361821;
    public static final int notification_action = 2131361822;
    public static final int notification_action_tombstone = 2131361823;
    public static final int notification_template_custom_big = 2131361824;
    public static final int notification_template_icon_group = 2131361825;
    public static final int notification_template_part_chronometer = 2131361826;
    public static final int notification_template_part_time = 2131361827;

    /**
     * This is the only gap in the class: 2131361828 belongs to no field, between
     * notification_template_part_time and select_dialog_item_material.
     */
    public static final int select_dialog_item_material = 2131361829;
    public static final int select_dialog_multichoice_material = 2131361830;
    public static final int select_dialog_singlechoice_material = 2131361831;
    public static final int support_simple_spinner_dropdown_item = 2131361832;
}
