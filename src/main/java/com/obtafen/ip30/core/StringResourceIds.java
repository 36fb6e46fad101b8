/*
 * Collects the ids of the app's string resources as static int constants, each copied from the
 * field of the same name in R.string, so other code can name these strings through one class. R is
 * used without an import, so it is the generated class in this same package. A constant holds only
 * an integer id; getting the text still takes Resources.getString or Context.getString. The ids
 * are assigned by the resource build and may change between builds, so they belong in run-time use
 * only and should never be stored in files or databases.
 */
package com.obtafen.ip30.core;

/**
 * Only static constants and no instance state, so nothing here depends on having an object of this
 * class.
 */
public final class StringResourceIds {
    /**
     * abc_ is the prefix the AppCompat library uses for its strings; resources from a library
     * dependency reach this module's R.string through resource merging, so if these come from
     * there, removing that dependency makes these lines fail to compile.
     */
    public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
    public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
    public static final int abc_action_mode_done = R.string.abc_action_mode_done;
    public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
    public static final int abc_capital_off = R.string.abc_capital_off;
    public static final int abc_capital_on = R.string.abc_capital_on;
    public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
    public static final int abc_search_hint = R.string.abc_search_hint;
    public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
    public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
    public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
    public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
    public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
    public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
    public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
    public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
    /**
     * Names ending in _behavior are still only string ids here; the text stored under them is read
     * from resources, not defined in this class.
     */
    public static final int appbar_scrolling_view_behavior = R.string.appbar_scrolling_view_behavior;
    public static final int bottom_sheet_behavior = R.string.bottom_sheet_behavior;
    /**
     * A field initialised from a resource that no longer exists stops this class compiling, which
     * is the quickest sign that a string was renamed or deleted.
     */
    public static final int character_counter_content_description = R.string.character_counter_content_description;
    public static final int character_counter_pattern = R.string.character_counter_pattern;
    public static final int fab_transformation_scrim_behavior = R.string.fab_transformation_scrim_behavior;
    public static final int fab_transformation_sheet_behavior = R.string.fab_transformation_sheet_behavior;
    /**
     * Every field uses exactly its resource's name; keeping that pattern lets a reader go from a
     * constant to its resource without a lookup, since the two are tied only by this assignment.
     */
    public static final int gui_cancel = R.string.gui_cancel;
    public static final int gui_destination = R.string.gui_destination;
    public static final int gui_destination_list_updating_tom = R.string.gui_destination_list_updating_tom;
    public static final int gui_ip30_service = R.string.gui_ip30_service;
    public static final int gui_ip30_service_label = R.string.gui_ip30_service_label;
    public static final int gui_ip30_service_started = R.string.gui_ip30_service_started;
    public static final int gui_ip30_service_stopped = R.string.gui_ip30_service_stopped;
    public static final int gui_menu_exit = R.string.gui_menu_exit;
    public static final int gui_menu_messages = R.string.gui_menu_messages;
    public static final int gui_menu_settings = R.string.gui_menu_settings;
    public static final int gui_message = R.string.gui_message;
    public static final int gui_navigate = R.string.gui_navigate;
    public static final int gui_navigate_to = R.string.gui_navigate_to;
    public static final int gui_next = R.string.gui_next;
    public static final int gui_no_reason = R.string.gui_no_reason;
    public static final int gui_not_accepted_order = R.string.gui_not_accepted_order;
    public static final int gui_password = R.string.gui_password;
    public static final int gui_previous = R.string.gui_previous;
    public static final int gui_print = R.string.gui_print;
    public static final int gui_print_receipt = R.string.gui_print_receipt;
    public static final int gui_receipt = R.string.gui_receipt;
    public static final int gui_replied_with_colon = R.string.gui_replied_with_colon;
    public static final int gui_restart_service = R.string.gui_restart_service;
    public static final int gui_save = R.string.gui_save;
    /**
     * This _ppp entry and the one at the end of the class are separate resources with separate
     * ids, even though the names are close.
     */
    public static final int gui_sending_data_ppp = R.string.gui_sending_data_ppp;
    public static final int gui_show_password = R.string.gui_show_password;
    public static final int gui_sim_number = R.string.gui_sim_number;
    public static final int gui_skip = R.string.gui_skip;
    public static final int gui_start_main_application = R.string.gui_start_main_application;
    public static final int gui_start_service = R.string.gui_start_service;
    public static final int gui_status = R.string.gui_status;
    public static final int gui_stop_service = R.string.gui_stop_service;
    /**
     * Long names are kept exactly as the resources spell them; a field renamed here alone still
     * compiles, but renaming only the resource breaks this line.
     */
    public static final int gui_this_system_does_not_have_speech_recognizer_ex_instraction = R.string.gui_this_system_does_not_have_speech_recognizer_ex_instraction;
    public static final int gui_update = R.string.gui_update;
    public static final int gui_view = R.string.gui_view;
    public static final int gui_view_receipt = R.string.gui_view_receipt;
    public static final int hello = R.string.hello;
    public static final int hide_bottom_view_on_scroll_behavior = R.string.hide_bottom_view_on_scroll_behavior;
    /**
     * mtrl_, fab_ and bottom_sheet_ names are the prefixes the Material Components library uses;
     * they enter R.string the same way as the abc_ ones.
     */
    public static final int mtrl_chip_close_icon_content_description = R.string.mtrl_chip_close_icon_content_description;
    public static final int password_toggle_content_description = R.string.password_toggle_content_description;
    /**
     * The four path_password entries are read like any other string id; this class does not look
     * at their contents.
     */
    public static final int path_password_eye = R.string.path_password_eye;
    public static final int path_password_eye_mask_strike_through = R.string.path_password_eye_mask_strike_through;
    public static final int path_password_eye_mask_visible = R.string.path_password_eye_mask_visible;
    public static final int path_password_strike_through = R.string.path_password_strike_through;
    public static final int search_menu_title = R.string.search_menu_title;
    /**
     * The list is in alphabetical order up to here.
     */
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    /**
     * A second run starts here and is not kept in the same order, so search the whole class before
     * adding a name, because declaring the same field twice does not compile.
     */
    public static final int app_name = R.string.app_name;
    public static final int gui_busy = R.string.gui_busy;
    public static final int gui_call_permissions_rationale = R.string.gui_call_permissions_rationale;
    /**
     * A resource used as a format is fetched with getString(id, args) so its placeholders are
     * filled; the id alone carries no arguments.
     */
    public static final int gui_cancel_automatically_in_seconds_format = R.string.gui_cancel_automatically_in_seconds_format;
    public static final int gui_close = R.string.gui_close;
    public static final int gui_error = R.string.gui_error;
    public static final int gui_format_about_p1 = R.string.gui_format_about_p1;
    public static final int gui_format_about_p2 = R.string.gui_format_about_p2;
    public static final int gui_free = R.string.gui_free;
    public static final int gui_free_in_advance = R.string.gui_free_in_advance;
    public static final int gui_from = R.string.gui_from;
    public static final int gui_menu_about_application = R.string.gui_menu_about_application;
    public static final int gui_hidden_order_explanation = R.string.gui_hidden_order_explanation;
    public static final int gui_hide = R.string.gui_hide;
    public static final int gui_not_enough_address_information = R.string.gui_not_enough_address_information;
    public static final int gui_order_not_confirmed = R.string.gui_order_not_confirmed;
    public static final int gui_order_not_replied = R.string.gui_order_not_replied;
    public static final int gui_requires_payco_services = R.string.gui_requires_payco_services;
    /**
     * The gui_running_state_ ids are separate values; code that picks one by arithmetic on ids
     * would rely on a numeric order this class does not fix.
     */
    public static final int gui_running_state_starting = R.string.gui_running_state_starting;
    public static final int gui_running_state_ip30_client_starting = R.string.gui_running_state_ip30_client_starting;
    public static final int gui_running_state_ip30_client_running = R.string.gui_running_state_ip30_client_running;
    public static final int gui_running_state_ip30_client_stopped = R.string.gui_running_state_ip30_client_stopped;
    public static final int gui_running_state_waiting_for_connection_permission = R.string.gui_running_state_waiting_for_connection_permission;
    public static final int gui_running_state_ip30_stop_request = R.string.gui_running_state_ip30_stop_request;
    public static final int gui_running_state_ip30_logging_out = R.string.gui_running_state_ip30_logging_out;
    /**
     * Each of these is a bare id; nothing in this class builds a dialog or button from it.
     */
    public static final int gui_save_change_dlg_title = R.string.gui_save_change_dlg_title;
    public static final int gui_save_changed_dlg_text = R.string.gui_save_changed_dlg_text;
    public static final int gui_save_settings_dlg_negative_button = R.string.gui_save_settings_dlg_negative_button;
    public static final int gui_save_settings_dlg_positive_button = R.string.gui_save_settings_dlg_positive_button;
    /**
     * The last constant; a new entry can be appended after it without breaking any order the
     * second run keeps.
     */
    public static final int gui_transmitting_data_ppp = R.string.gui_transmitting_data_ppp;

}
