/*
 * Holds named int constants that other code can use by name; the class has only static final
 * fields and no behavior. All values share the upper 16 bits 0x7f09. Going down the list, the
 * names rise in character-code order and the values strictly increase, so no two constants share a
 * value and any of them can appear together as switch case labels. The values are compile-time
 * constants and are copied into every class that uses them, so a change here needs those classes
 * rebuilt.
 */
package com.fenlalio.slavesdk;

public final class IdResources {
    /**
     * Every member is static, so an instance holds no data.
     */
    public IdResources() { }

    /**
     * Character-code order puts digits and capitals before the underscore and lowercase letters,
     * so action0 comes before action_bar, and further down listMode (0x7f0901a1) comes before
     * list_item (0x7f0901a4).
     */
    public static final int action0 = 0x7f090058;
    /**
     * The seven action_bar constants are consecutive, 0x7f09005c to 0x7f090062, but there is a gap
     * after action0's 0x7f090058, so a value cannot be worked out from its position in the list.
     */
    public static final int action_bar = 0x7f09005c;
    public static final int action_bar_activity_content = 0x7f09005d;
    public static final int action_bar_container = 0x7f09005e;
    public static final int action_bar_root = 0x7f09005f;
    public static final int action_bar_spinner = 0x7f090060;
    public static final int action_bar_subtitle = 0x7f090061;
    public static final int action_bar_title = 0x7f090062;
    public static final int action_container = 0x7f090063;
    public static final int action_context_bar = 0x7f090064;
    public static final int action_divider = 0x7f090065;
    public static final int action_image = 0x7f090066;
    public static final int action_menu_divider = 0x7f090067;
    public static final int action_menu_presenter = 0x7f090068;
    public static final int action_mode_bar = 0x7f090069;
    public static final int action_mode_bar_stub = 0x7f09006a;
    public static final int action_mode_close_button = 0x7f09006b;
    public static final int action_text = 0x7f09006d;
    public static final int actions = 0x7f09006e;
    public static final int activity_chooser_view_content = 0x7f09006f;
    public static final int add = 0x7f090070;
    public static final int alertTitle = 0x7f090071;
    public static final int alignBounds = 0x7f090072;
    public static final int alignMargins = 0x7f090073;
    public static final int all = 0x7f090075;
    public static final int always = 0x7f090077;
    public static final int amount_currency_layout = 0x7f090078;
    public static final int auto = 0x7f090080;
    public static final int backspace_btn = 0x7f090084;
    public static final int beginning = 0x7f090088;
    public static final int body_layout = 0x7f09008d;
    public static final int bottom = 0x7f09008e;
    public static final int buttonPanel = 0x7f0900ae;
    public static final int cancel_action = 0x7f0900d1;
    public static final int center = 0x7f0900d4;
    public static final int center_horizontal = 0x7f0900d5;
    public static final int center_vertical = 0x7f0900d6;
    public static final int charge_btn = 0x7f0900da;
    public static final int checkbox = 0x7f0900e8;
    public static final int chronometer = 0x7f0900ec;
    public static final int clip_horizontal = 0x7f0900ee;
    public static final int clip_vertical = 0x7f0900ef;
    public static final int collapseActionView = 0x7f0900f2;
    public static final int connecting_text = 0x7f0900f4;
    public static final int contentPanel = 0x7f0900f8;
    public static final int currency_layout = 0x7f0900fd;
    public static final int currency_text = 0x7f0900fe;
    public static final int custom = 0x7f090100;
    public static final int customPanel = 0x7f090101;
    public static final int decor_content_parent = 0x7f090107;
    public static final int default_activity_button = 0x7f090108;
    public static final int design_bottom_sheet = 0x7f09010b;
    public static final int design_menu_item_action_area = 0x7f09010c;
    public static final int design_menu_item_action_area_stub = 0x7f09010d;
    public static final int design_menu_item_text = 0x7f09010e;
    public static final int design_navigation_view = 0x7f09010f;
    public static final int device_title_textview = 0x7f090111;
    public static final int devices_listview = 0x7f090112;
    public static final int disableHome = 0x7f090116;
    public static final int edit_query = 0x7f09012d;
    public static final int end = 0x7f09012e;
    public static final int end_padder = 0x7f09012f;
    public static final int enterAlways = 0x7f090130;
    public static final int enterAlwaysCollapsed = 0x7f090131;
    public static final int exitUntilCollapsed = 0x7f090132;
    public static final int expand_activities_button = 0x7f090133;
    public static final int expanded_menu = 0x7f090134;
    public static final int fill = 0x7f090136;
    public static final int fill_horizontal = 0x7f090137;
    public static final int fill_vertical = 0x7f090138;
    public static final int fixed = 0x7f09013c;
    public static final int home = 0x7f090151;
    public static final int homeAsUp = 0x7f090152;
    public static final int horizontal = 0x7f090154;
    public static final int icon = 0x7f090156;
    public static final int icon_group = 0x7f090157;
    public static final int ifRoom = 0x7f090158;
    public static final int image = 0x7f09015b;
    public static final int info = 0x7f090164;
    public static final int item_touch_helper_previous_elevation = 0x7f090177;
    public static final int keyboard_container = 0x7f09017a;
    public static final int keyboard_gridlayout = 0x7f09017b;
    /**
     * keyboard_number_1 through keyboard_number_9 are consecutive, so digit d from 1 to 9 maps to
     * 0x7f09017e + (d - 1); for example, 5 gives 0x7f09017e + 4 = 0x7f090182. keyboard_number_0
     * and keyboard_number_00 sort before 1 and so sit below it, at 0x7f09017c and 0x7f09017d.
     */
    public static final int keyboard_number_0 = 0x7f09017c;
    public static final int keyboard_number_00 = 0x7f09017d;
    public static final int keyboard_number_1 = 0x7f09017e;
    public static final int keyboard_number_2 = 0x7f09017f;
    public static final int keyboard_number_3 = 0x7f090180;
    public static final int keyboard_number_4 = 0x7f090181;
    public static final int keyboard_number_5 = 0x7f090182;
    public static final int keyboard_number_6 = 0x7f090183;
    public static final int keyboard_number_7 = 0x7f090184;
    public static final int keyboard_number_8 = 0x7f090185;
    public static final int keyboard_number_9 = 0x7f090186;
    public static final int largeLabel = 0x7f090188;
    public static final int left = 0x7f09018f;
    public static final int line1 = 0x7f090191;
    public static final int line3 = 0x7f090192;
    public static final int listMode = 0x7f0901a1;
    public static final int list_item = 0x7f0901a4;
    public static final int media_actions = 0x7f0901a8;
    public static final int middle = 0x7f0901aa;
    public static final int mini = 0x7f0901ab;
    public static final int multiply = 0x7f0901c7;
    public static final int navigation_header_container = 0x7f0901c9;
    public static final int never = 0x7f0901cb;
    public static final int none = 0x7f0901d0;
    public static final int normal = 0x7f0901d1;
    public static final int notification_background = 0x7f0901d3;
    public static final int notification_main_column = 0x7f0901d4;
    public static final int notification_main_column_container = 0x7f0901d5;
    public static final int parallax = 0x7f0901df;
    public static final int parentPanel = 0x7f0901e1;
    public static final int pin = 0x7f0901e9;
    public static final int preauth_code = 0x7f0901ec;
    public static final int preauth_layout = 0x7f0901ed;
    public static final int printer_options_layout = 0x7f0901ee;
    public static final int progress_bar = 0x7f0901f2;
    public static final int progress_circular = 0x7f0901f3;
    public static final int progress_horizontal = 0x7f0901f4;
    public static final int progress_layout = 0x7f0901f5;
    public static final int radio = 0x7f0901f6;
    /**
     * The five receipt_ constants are consecutive, 0x7f0901fd to 0x7f090201.
     */
    public static final int receipt_after_confirmation_radio = 0x7f0901fd;
    public static final int receipt_do_not_print_radio = 0x7f0901fe;
    public static final int receipt_e_receipt = 0x7f0901ff;
    public static final int receipt_only_merchant_copy_radio = 0x7f090200;
    public static final int receipt_print_automatically_radio = 0x7f090201;
    public static final int right = 0x7f090208;
    public static final int right_icon = 0x7f090209;
    public static final int right_side = 0x7f09020a;
    public static final int root_view = 0x7f09020b;
    public static final int screen = 0x7f090211;
    public static final int scroll = 0x7f090212;
    public static final int scrollIndicatorDown = 0x7f090213;
    public static final int scrollIndicatorUp = 0x7f090214;
    /**
     * scrollView (0x7f090215) comes before scrollable (0x7f090218) because 'V' sorts before 'a'.
     */
    public static final int scrollView = 0x7f090215;
    public static final int scrollable = 0x7f090218;
    /**
     * search_badge through search_voice_btn, followed by searching and searching_text, form one
     * run with no gaps from 0x7f090219 to 0x7f090224; search_ sorts before searching because '_'
     * comes before 'i'.
     */
    public static final int search_badge = 0x7f090219;
    public static final int search_bar = 0x7f09021a;
    public static final int search_button = 0x7f09021b;
    public static final int search_close_btn = 0x7f09021c;
    public static final int search_edit_frame = 0x7f09021d;
    public static final int search_go_btn = 0x7f09021e;
    public static final int search_mag_icon = 0x7f09021f;
    public static final int search_plate = 0x7f090220;
    public static final int search_src_text = 0x7f090221;
    public static final int search_voice_btn = 0x7f090222;
    public static final int searching = 0x7f090223;
    public static final int searching_text = 0x7f090224;
    public static final int select_dialog_listview = 0x7f090225;
    public static final int shortcut = 0x7f090229;
    public static final int showCustom = 0x7f09022a;
    public static final int showHome = 0x7f09022b;
    public static final int showTitle = 0x7f09022c;
    public static final int smallLabel = 0x7f090231;
    public static final int snackbar_action = 0x7f090232;
    public static final int snackbar_text = 0x7f090233;
    public static final int snap = 0x7f090234;
    public static final int spacer = 0x7f090237;
    public static final int split_action_bar = 0x7f09023b;
    public static final int src_atop = 0x7f090240;
    public static final int src_in = 0x7f090241;
    public static final int src_over = 0x7f090242;
    public static final int start = 0x7f090244;
    public static final int status_bar_latest_event_content = 0x7f090249;
    public static final int status_layout = 0x7f09024a;
    public static final int status_text = 0x7f09024b;
    public static final int submenuarrow = 0x7f09024e;
    public static final int submit_area = 0x7f09024f;
    public static final int sum_text = 0x7f090250;
    public static final int tabMode = 0x7f090253;
    public static final int text = 0x7f090260;
    /**
     * text2 comes before textSpacerNoButtons because '2' sorts before 'S', and the values still
     * rise, 0x7f090261 then 0x7f090267.
     */
    public static final int text2 = 0x7f090261;
    public static final int textSpacerNoButtons = 0x7f090267;
    public static final int time = 0x7f0902ab;
    public static final int title = 0x7f0902ac;
    public static final int title_layout = 0x7f0902ae;
    public static final int title_template = 0x7f0902af;
    public static final int title_text = 0x7f0902b0;
    public static final int toolbar = 0x7f0902b2;
    public static final int top = 0x7f0902c4;
    public static final int topPanel = 0x7f0902c5;
    public static final int touch_outside = 0x7f0902c6;
    public static final int transition_current_scene = 0x7f0902c9;
    public static final int transition_scene_layoutid_cache = 0x7f0902cc;
    public static final int up = 0x7f0902d2;
    public static final int useLogo = 0x7f0902d3;
    public static final int vertical = 0x7f0902d4;
    public static final int view_offset_helper = 0x7f0902d6;
    public static final int withText = 0x7f0902db;
    /**
     * This is the largest value in the class.
     */
    public static final int wrap_content = 0x7f0902dd;
}
