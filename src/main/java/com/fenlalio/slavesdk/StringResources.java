/*
 * Declares named integer constants, one public static final int per name, with no methods or
 * logic. Each value is a compile-time constant, so Java copies it into every class that reads it;
 * changing a value here has no effect on already compiled callers until they are rebuilt. The
 * values rise strictly in declaration order, so no two names share a value, and the names follow
 * ASCII order.
 */
package com.fenlalio.slavesdk;

public final class StringResources {

	/**
	 * The abc_ entries run from 2131820544 to 2131820570 but are not contiguous: abc_capital_on is
	 * 2131820551 and the next, abc_search_hint, is 2131820562.
	 */
	public static final int abc_action_bar_home_description = 2131820544;

	public static final int abc_action_bar_up_description = 2131820545;

	public static final int abc_action_menu_overflow_description = 2131820546;

	public static final int abc_action_mode_done = 2131820547;

	public static final int abc_activity_chooser_view_see_all = 2131820548;

	public static final int abc_activitychooserview_choose_application = 2131820549;

	public static final int abc_capital_off = 2131820550;

	public static final int abc_capital_on = 2131820551;

	public static final int abc_search_hint = 2131820562;

	public static final int abc_searchview_description_clear = 2131820563;

	public static final int abc_searchview_description_query = 2131820564;

	public static final int abc_searchview_description_search = 2131820565;

	public static final int abc_searchview_description_submit = 2131820566;

	public static final int abc_searchview_description_voice = 2131820567;

	public static final int abc_shareactionprovider_share_with = 2131820568;

	public static final int abc_shareactionprovider_share_with_application = 2131820569;

	public static final int abc_toolbar_collapse_description = 2131820570;

	/**
	 * Values resume at 2131820572, skipping one after abc_toolbar_collapse_description, so a value
	 * cannot be worked out by counting entries.
	 */
	public static final int activation_completed_successfully = 2131820572;

	public static final int activation_completed_unsuccessfully = 2131820573;

	public static final int activation_not_required = 2131820574;

	public static final int activation_processing = 2131820575;

	public static final int activation_required = 2131820576;

	/**
	 * From activation_completed_successfully through cancel the values climb by exactly one,
	 * 2131820572 to 2131820585.
	 */
	public static final int amount_colons = 2131820577;

	public static final int amount_higher_preauth = 2131820578;

	public static final int app_name = 2131820579;

	public static final int appbar_scrolling_view_behavior = 2131820580;

	public static final int available_devices = 2131820581;

	public static final int bottom_sheet_behavior = 2131820582;

	public static final int bt_device_has_been_connected = 2131820583;

	public static final int bt_turned_off = 2131820584;

	public static final int cancel = 2131820585;

	public static final int card_chip_error = 2131820586;

	public static final int card_not_supported = 2131820587;

	/**
	 * character_counter_pattern is 2131820590, three above card_not_supported, and choose_receipt
	 * and connecting each skip one more value; no entry here uses the skipped values.
	 */
	public static final int character_counter_pattern = 2131820590;

	public static final int charge = 2131820591;

	public static final int choose_receipt = 2131820593;

	public static final int connecting = 2131820595;

	public static final int connecting_to = 2131820596;

	public static final int connection_was_lost = 2131820597;

	public static final int credentials = 2131820598;

	public static final int dcc_been_selected = 2131820599;

	/**
	 * The deactivation_ entries take 2131820600 to 2131820603 and are followed without gaps
	 * through enter_valid_preauth_code at 2131820610.
	 */
	public static final int deactivation_completed_successfully = 2131820600;

	public static final int deactivation_completed_unsuccessfully = 2131820601;

	public static final int deactivation_not_completed = 2131820602;

	public static final int deactivation_processing = 2131820603;

	public static final int do_not_print = 2131820604;

	public static final int e_receipt = 2131820605;

	public static final int enter_credentials = 2131820606;

	public static final int enter_pin_displayed = 2131820607;

	public static final int enter_valid_amount = 2131820608;

	public static final int enter_valid_credentials = 2131820609;

	public static final int enter_valid_preauth_code = 2131820610;

	/**
	 * The giftcard_ entries occupy 2131820616 to 2131820621 consecutively, six above
	 * enter_valid_preauth_code.
	 */
	public static final int giftcard_activation_completed_successfully = 2131820616;

	public static final int giftcard_activation_processing = 2131820617;

	public static final int giftcard_check_balance_completed_successfully = 2131820618;

	public static final int giftcard_check_balance_processing = 2131820619;

	public static final int giftcard_deactivation_completed_successfully = 2131820620;

	public static final int giftcard_deactivation_processing = 2131820621;

	/**
	 * internal_error_occurred jumps to 2131821036, 415 above giftcard_deactivation_processing; the
	 * invalid_ entries follow without gaps up to 2131821051.
	 */
	public static final int internal_error_occurred = 2131821036;

	public static final int invalid_amount_format = 2131821037;

	public static final int invalid_missing_amount = 2131821038;

	public static final int invalid_missing_exp_date = 2131821039;

	public static final int invalid_missing_pan = 2131821040;

	public static final int invalid_operator_code = 2131821041;

	public static final int invalid_password_length = 2131821042;

	public static final int invalid_payment_request_email = 2131821043;

	public static final int invalid_payment_request_expiry_days = 2131821044;

	public static final int invalid_payment_request_phone = 2131821045;

	public static final int invalid_pin = 2131821046;

	public static final int invalid_preauth_code = 2131821047;

	public static final int invalid_preauth_code_format = 2131821048;

	public static final int invalid_reference_number = 2131821049;

	public static final int invalid_tip_amount = 2131821050;

	public static final int invalid_tip_amount_format = 2131821051;

	public static final int logo_index_incorrect = 2131821052;

	public static final int mandatory_update_found = 2131821053;

	public static final int maximum_amount = 2131821054;

	public static final int maximum_pin_tries_reached = 2131821055;

	public static final int missing_payment_request_recipient = 2131821056;

	public static final int missing_preauth_code = 2131821057;

	public static final int missing_wrong_password = 2131821058;

	/**
	 * no_card_found at 2131821096 is 38 above missing_wrong_password at 2131821058.
	 */
	public static final int no_card_found = 2131821096;

	public static final int no_printer_paper = 2131821097;

	public static final int no_receipt = 2131821098;

	public static final int no_tran_found = 2131821099;

	public static final int no_tran_to_reverse = 2131821100;

	public static final int no_transaction_for_reprint = 2131821101;

	public static final int no_update_found = 2131821102;

	/**
	 * ok at 2131821103 continues the run of no_ entries without a gap, up to optional_update_found
	 * at 2131821106.
	 */
	public static final int ok = 2131821103;

	public static final int operation_completed_successfully = 2131821104;

	public static final int operation_not_permitted = 2131821105;

	public static final int optional_update_found = 2131821106;

	/**
	 * pending_user_interaction_purchase at 2131821112 skips five values after
	 * optional_update_found.
	 */
	public static final int pending_user_interaction_purchase = 2131821112;

	public static final int pending_user_interaction_refund = 2131821113;

	public static final int pin_check_online = 2131821114;

	/**
	 * The ping_ entries are 2131821115 to 2131821117, directly after pin_check_online.
	 */
	public static final int ping_failed = 2131821115;

	public static final int ping_processing = 2131821116;

	public static final int ping_successfully = 2131821117;

	/**
	 * The preauth entries, from preauth_already_finished at 2131821118 to
	 * preauthorization_completion at 2131821128, are consecutive.
	 */
	public static final int preauth_already_finished = 2131821118;

	public static final int preauth_cancellation_completed_successfully = 2131821119;

	public static final int preauth_cancellation_processing = 2131821120;

	public static final int preauth_completion_completed_successfully = 2131821121;

	public static final int preauth_completion_processing = 2131821122;

	public static final int preauth_doesnt_support_operation_code = 2131821123;

	public static final int preauth_donesnt_support_tips = 2131821124;

	public static final int preauthorization = 2131821125;

	public static final int preauthorization_cancellation = 2131821126;

	public static final int preauthorization_code = 2131821127;

	public static final int preauthorization_completion = 2131821128;

	public static final int present_card_displayed = 2131821129;

	/**
	 * print_after_confirmation at 2131821131 leaves one value unused after present_card_displayed
	 * at 2131821129.
	 */
	public static final int print_after_confirmation = 2131821131;

	public static final int print_automatically = 2131821132;

	public static final int print_completed_successfully = 2131821133;

	public static final int print_data_format_incorrect = 2131821134;

	public static final int print_only_merchant_copy = 2131821135;

	/**
	 * proceed at 2131821137 leaves one value unused after print_only_merchant_copy; from there to
	 * refund_completed_successfully the values rise by one.
	 */
	public static final int proceed = 2131821137;

	public static final int processing = 2131821138;

	public static final int purchase = 2131821139;

	public static final int purchase_completed_successfully = 2131821140;

	public static final int reference_type_out_of_bound = 2131821141;

	public static final int refresh = 2131821142;

	public static final int refund = 2131821143;

	public static final int refund_completed_successfully = 2131821144;

	/**
	 * reprint_completed_successfully at 2131821150 follows refund_completed_successfully at
	 * 2131821144, with five values unused between them.
	 */
	public static final int reprint_completed_successfully = 2131821150;

	public static final int reversal_completed_successfully = 2131821151;

	public static final int reversal_processing = 2131821152;

	/**
	 * search_menu_title and searching sit at 2131821153 and 2131821154, then select_dcc_displayed
	 * skips one to 2131821156.
	 */
	public static final int search_menu_title = 2131821153;

	public static final int searching = 2131821154;

	public static final int select_dcc_displayed = 2131821156;

	public static final int send = 2131821157;

	/**
	 * something_went_wrong at 2131821160 skips two values after send at 2131821157.
	 */
	public static final int something_went_wrong = 2131821160;

	public static final int status_bar_notification_info_overflow = 2131821161;

	public static final int terminal_dosnt_have_printer = 2131821162;

	public static final int terminal_is_busy = 2131821163;

	/**
	 * transaction_type_forbidden at 2131821170 is seven above terminal_is_busy, and from here to
	 * user_cancel_the_operation the values run to 2131821177 with no gaps.
	 */
	public static final int transaction_type_forbidden = 2131821170;

	public static final int transaction_type_require_password = 2131821171;

	public static final int unable_to_connect_to = 2131821172;

	public static final int unsupported_sdk_version = 2131821173;

	public static final int update_completed_successfully = 2131821174;

	public static final int update_completed_unsuccessfully = 2131821175;

	public static final int update_processing = 2131821176;

	public static final int user_cancel_the_operation = 2131821177;

	/**
	 * The last four entries run consecutively from 2131821216, 39 above user_cancel_the_operation.
	 */
	public static final int wait_activation_required = 2131821216;

	public static final int wait_deactivation_required = 2131821217;

	public static final int wrong_activation_code = 2131821218;

	public static final int wrong_deactivation_code = 2131821219;

}
