/*
 * Holds named int constants that other code can use by name instead of by number; the class has
 * only static final fields and no behavior. Every value has the same upper 16 bits, 0x7f06. Going
 * down the list, the names rise in character-code order and the values strictly increase, so each
 * value is unique. Each field is a static final int set from a constant expression, so the
 * compiler copies its value into any class that uses it, and the fields can serve as switch case
 * labels.
 */
package com.fenlalio.slavesdk;

public final class ColorResources {
    /**
     * All members are static, so an instance holds no data; the constants are read through the
     * class name.
     */
    public ColorResources() { }

    /**
     * Where a name comes in _dark and _light forms, the _dark value is exactly one below the
     * _light one, as with 0x7f060001 and 0x7f060002 here.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f060001;
    public static final int abc_background_cache_hint_selector_material_light = 0x7f060002;
    public static final int abc_btn_colored_borderless_text_material = 0x7f060003;
    /**
     * Values skip numbers, here from 0x7f060003 to 0x7f060005, so no constant can be reached by
     * adding an offset to a neighbor's value.
     */
    public static final int abc_color_highlight_material = 0x7f060005;
    public static final int abc_hint_foreground_material_dark = 0x7f060008;
    public static final int abc_hint_foreground_material_light = 0x7f060009;
    public static final int abc_primary_text_disable_only_material_dark = 0x7f06000a;
    public static final int abc_primary_text_disable_only_material_light = 0x7f06000b;
    public static final int abc_primary_text_material_dark = 0x7f06000c;
    public static final int abc_primary_text_material_light = 0x7f06000d;
    public static final int abc_search_url_text = 0x7f06000e;
    public static final int abc_search_url_text_normal = 0x7f06000f;
    public static final int abc_search_url_text_pressed = 0x7f060010;
    public static final int abc_search_url_text_selected = 0x7f060011;
    public static final int abc_secondary_text_material_dark = 0x7f060012;
    public static final int abc_secondary_text_material_light = 0x7f060013;
    public static final int abc_tint_btn_checkable = 0x7f060014;
    public static final int abc_tint_default = 0x7f060015;
    public static final int abc_tint_edittext = 0x7f060016;
    public static final int abc_tint_seek_thumb = 0x7f060017;
    public static final int abc_tint_spinner = 0x7f060018;
    public static final int abc_tint_switch_track = 0x7f060019;
    public static final int accent_material_dark = 0x7f06001a;
    public static final int accent_material_light = 0x7f06001b;
    public static final int background_color_grey = 0x7f06001f;
    public static final int background_floating_material_dark = 0x7f060020;
    public static final int background_floating_material_light = 0x7f060021;
    public static final int background_material_dark = 0x7f060022;
    public static final int background_material_light = 0x7f060023;
    public static final int bright_foreground_disabled_material_dark = 0x7f060025;
    public static final int bright_foreground_disabled_material_light = 0x7f060026;
    public static final int bright_foreground_inverse_material_dark = 0x7f060027;
    public static final int bright_foreground_inverse_material_light = 0x7f060028;
    public static final int bright_foreground_material_dark = 0x7f060029;
    public static final int bright_foreground_material_light = 0x7f06002a;
    public static final int button_material_dark = 0x7f06002b;
    public static final int button_material_light = 0x7f06002c;
    public static final int cardview_dark_background = 0x7f06002d;
    public static final int cardview_light_background = 0x7f06002e;
    public static final int cardview_shadow_end_color = 0x7f06002f;
    public static final int cardview_shadow_start_color = 0x7f060030;
    /**
     * Classes already compiled against these fields carry a copy of the old value, so changing a
     * value here does not reach them until they are rebuilt.
     */
    public static final int colorAccent = 0x7f060032;
    public static final int colorPrimary = 0x7f060048;
    public static final int colorPrimaryDark = 0x7f060049;
    public static final int design_bottom_navigation_shadow_color = 0x7f06004a;
    public static final int design_error = 0x7f060066;
    public static final int design_fab_shadow_end_color = 0x7f060067;
    public static final int design_fab_shadow_mid_color = 0x7f060068;
    public static final int design_fab_shadow_start_color = 0x7f060069;
    public static final int design_fab_stroke_end_inner_color = 0x7f06006a;
    public static final int design_fab_stroke_end_outer_color = 0x7f06006b;
    public static final int design_fab_stroke_top_inner_color = 0x7f06006c;
    public static final int design_fab_stroke_top_outer_color = 0x7f06006d;
    public static final int design_snackbar_background_color = 0x7f06006f;
    public static final int dim_foreground_disabled_material_dark = 0x7f060070;
    public static final int dim_foreground_disabled_material_light = 0x7f060071;
    public static final int dim_foreground_material_dark = 0x7f060072;
    public static final int dim_foreground_material_light = 0x7f060073;
    public static final int foreground_material_dark = 0x7f060076;
    public static final int foreground_material_light = 0x7f060077;
    public static final int highlighted_text_material_dark = 0x7f060078;
    public static final int highlighted_text_material_light = 0x7f060079;
    public static final int main_blue = 0x7f06007f;
    public static final int main_light_blue = 0x7f060080;
    public static final int main_white = 0x7f060081;
    public static final int material_blue_grey_800 = 0x7f060082;
    public static final int material_blue_grey_900 = 0x7f060083;
    public static final int material_blue_grey_950 = 0x7f060084;
    public static final int material_deep_teal_200 = 0x7f060085;
    public static final int material_deep_teal_500 = 0x7f060086;
    public static final int material_grey_100 = 0x7f060087;
    public static final int material_grey_300 = 0x7f060088;
    /**
     * Order follows characters, not numbers: material_grey_50 comes after material_grey_300
     * because '5' sorts after '3', and its value 0x7f060089 sits between theirs.
     */
    public static final int material_grey_50 = 0x7f060089;
    public static final int material_grey_600 = 0x7f06008a;
    public static final int material_grey_800 = 0x7f06008b;
    public static final int material_grey_850 = 0x7f06008c;
    public static final int material_grey_900 = 0x7f06008d;
    public static final int notification_action_color_filter = 0x7f0600cb;
    public static final int notification_icon_bg_color = 0x7f0600cc;
    public static final int notification_material_background_media_default_color = 0x7f0600cd;
    public static final int primary_dark_material_dark = 0x7f0600d2;
    public static final int primary_dark_material_light = 0x7f0600d3;
    public static final int primary_material_dark = 0x7f0600d4;
    public static final int primary_material_light = 0x7f0600d5;
    public static final int primary_text_default_material_dark = 0x7f0600d6;
    public static final int primary_text_default_material_light = 0x7f0600d7;
    public static final int primary_text_disabled_material_dark = 0x7f0600d8;
    public static final int primary_text_disabled_material_light = 0x7f0600d9;
    public static final int ripple_material_dark = 0x7f0600db;
    public static final int ripple_material_light = 0x7f0600dc;
    public static final int secondary_text_default_material_dark = 0x7f0600dd;
    public static final int secondary_text_default_material_light = 0x7f0600de;
    public static final int secondary_text_disabled_material_dark = 0x7f0600df;
    public static final int secondary_text_disabled_material_light = 0x7f0600e0;
    public static final int shadow_dark_blue = 0x7f0600e1;
    public static final int shadow_grey = 0x7f0600e2;
    /**
     * The six switch_thumb constants run without gaps from 0x7f0600e3 to 0x7f0600e8, as three dark
     * and light pairs.
     */
    public static final int switch_thumb_disabled_material_dark = 0x7f0600e3;
    public static final int switch_thumb_disabled_material_light = 0x7f0600e4;
    public static final int switch_thumb_material_dark = 0x7f0600e5;
    public static final int switch_thumb_material_light = 0x7f0600e6;
    public static final int switch_thumb_normal_material_dark = 0x7f0600e7;
    public static final int switch_thumb_normal_material_light = 0x7f0600e8;
    /**
     * This is the largest value in the class.
     */
    public static final int transparent_black = 0x7f0600f0;
}
