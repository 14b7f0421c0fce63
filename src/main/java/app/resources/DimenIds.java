/*
 * Holds a fixed table of named int constants, each set from a literal, with no methods and no
 * state. Every value shares the upper half 0x7f0d and differs only in its low 16 bits. Those low
 * halves rise strictly from the top of the class to the bottom while the names run in alphabetical
 * order, so value order and name order match. Because static final int fields set from literals
 * are constant expressions, Java copies their values into any class that reads them at compile
 * time, so changing a value here does not reach such readers until they are recompiled.
 */
package app.resources;

/**
 * Declared final, so it cannot be subclassed. Every member is static, so an instance would carry
 * nothing.
 */
public final class DimenIds {
	/**
	 * This is the lowest value in the class: 0x7f0d0001 is 2131558401 in decimal. The top byte
	 * 0x7f is below 0x80, so every value in this class is a positive int and none compares as
	 * negative.
	 */
	public static final int abc_action_bar_content_inset_material = 0x7f0d0001;

	/**
	 * This is a separate constant from the one above, even though the two names share a prefix.
	 * Its value is one higher, so the two never compare equal.
	 */
	public static final int abc_action_bar_content_inset_with_nav = 0x7f0d0002;

	public static final int abc_action_bar_default_height_material = 0x7f0d0003;

	public static final int abc_action_bar_default_padding_end_material = 0x7f0d0004;

	/**
	 * The low half jumps here from 0x0004 to 0x0007, so no constant in this class uses 0x0005 or
	 * 0x0006. Nothing in the class depends on its values being contiguous.
	 */
	public static final int abc_action_bar_default_padding_start_material = 0x7f0d0007;

	public static final int abc_action_bar_elevation_material = 0x7f0d0008;

	public static final int abc_action_bar_icon_vertical_padding_material = 0x7f0d0009;

	public static final int abc_action_bar_overflow_padding_end_material = 0x7f0d000a;

	public static final int abc_action_bar_overflow_padding_start_material = 0x7f0d000b;

	public static final int abc_action_bar_stacked_max_height = 0x7f0d000c;

	public static final int abc_action_bar_stacked_tab_max_width = 0x7f0d000d;

	public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f0d000e;

	public static final int abc_action_bar_subtitle_top_margin_material = 0x7f0d000f;

	public static final int abc_action_button_min_height_material = 0x7f0d0010;

	public static final int abc_action_button_min_width_material = 0x7f0d0011;

	public static final int abc_action_button_min_width_overflow_material = 0x7f0d0012;

	public static final int abc_alert_dialog_button_bar_height = 0x7f0d0013;

	public static final int abc_alert_dialog_button_dimen = 0x7f0d0014;

	public static final int abc_button_inset_horizontal_material = 0x7f0d0015;

	public static final int abc_button_inset_vertical_material = 0x7f0d0016;

	public static final int abc_button_padding_horizontal_material = 0x7f0d0017;

	public static final int abc_button_padding_vertical_material = 0x7f0d0018;

	public static final int abc_cascading_menus_min_smallest_width = 0x7f0d0019;

	public static final int abc_config_prefDialogWidth = 0x7f0d001a;

	public static final int abc_control_corner_material = 0x7f0d001b;

	public static final int abc_control_inset_material = 0x7f0d001c;

	public static final int abc_control_padding_material = 0x7f0d001d;

	public static final int abc_dialog_corner_radius_material = 0x7f0d001e;

	public static final int abc_dialog_fixed_height_major = 0x7f0d001f;

	public static final int abc_dialog_fixed_height_minor = 0x7f0d0020;

	public static final int abc_dialog_fixed_width_major = 0x7f0d0021;

	public static final int abc_dialog_fixed_width_minor = 0x7f0d0022;

	public static final int abc_dialog_list_padding_bottom_no_buttons = 0x7f0d0023;

	public static final int abc_dialog_list_padding_top_no_title = 0x7f0d0024;

	public static final int abc_dialog_min_width_major = 0x7f0d0025;

	public static final int abc_dialog_min_width_minor = 0x7f0d0026;

	public static final int abc_dialog_padding_material = 0x7f0d0027;

	public static final int abc_dialog_padding_top_material = 0x7f0d0028;

	public static final int abc_dialog_title_divider_material = 0x7f0d0029;

	public static final int abc_disabled_alpha_material_dark = 0x7f0d002a;

	public static final int abc_disabled_alpha_material_light = 0x7f0d002b;

	public static final int abc_dropdownitem_icon_width = 0x7f0d002c;

	public static final int abc_dropdownitem_text_padding_left = 0x7f0d002d;

	public static final int abc_dropdownitem_text_padding_right = 0x7f0d002e;

	public static final int abc_edit_text_inset_bottom_material = 0x7f0d002f;

	public static final int abc_edit_text_inset_horizontal_material = 0x7f0d0030;

	public static final int abc_edit_text_inset_top_material = 0x7f0d0031;

	/**
	 * The ascending run that started at 0x0007 continues here without gaps and goes on to 0x0050.
	 */
	public static final int abc_floating_window_z = 0x7f0d0032;

	public static final int abc_list_item_height_large_material = 0x7f0d0033;

	public static final int abc_list_item_height_material = 0x7f0d0034;

	public static final int abc_list_item_height_small_material = 0x7f0d0035;

	public static final int abc_list_item_padding_horizontal_material = 0x7f0d0036;

	public static final int abc_panel_menu_list_width = 0x7f0d0037;

	public static final int abc_progress_bar_height_material = 0x7f0d0038;

	public static final int abc_search_view_preferred_height = 0x7f0d0039;

	public static final int abc_search_view_preferred_width = 0x7f0d003a;

	public static final int abc_seekbar_track_background_height_material = 0x7f0d003b;

	public static final int abc_seekbar_track_progress_height_material = 0x7f0d003c;

	public static final int abc_select_dialog_padding_start_material = 0x7f0d003d;

	public static final int abc_switch_padding = 0x7f0d003e;

	public static final int abc_text_size_body_1_material = 0x7f0d003f;

	public static final int abc_text_size_body_2_material = 0x7f0d0040;

	public static final int abc_text_size_button_material = 0x7f0d0041;

	public static final int abc_text_size_caption_material = 0x7f0d0042;

	public static final int abc_text_size_display_1_material = 0x7f0d0043;

	public static final int abc_text_size_display_2_material = 0x7f0d0044;

	public static final int abc_text_size_display_3_material = 0x7f0d0045;

	public static final int abc_text_size_display_4_material = 0x7f0d0046;

	public static final int abc_text_size_headline_material = 0x7f0d0047;

	public static final int abc_text_size_large_material = 0x7f0d0048;

	public static final int abc_text_size_medium_material = 0x7f0d0049;

	public static final int abc_text_size_menu_header_material = 0x7f0d004a;

	public static final int abc_text_size_menu_material = 0x7f0d004b;

	public static final int abc_text_size_small_material = 0x7f0d004c;

	public static final int abc_text_size_subhead_material = 0x7f0d004d;

	public static final int abc_text_size_subtitle_material_toolbar = 0x7f0d004e;

	public static final int abc_text_size_title_material = 0x7f0d004f;

	public static final int abc_text_size_title_material_toolbar = 0x7f0d0050;

	/**
	 * Another gap: after 0x0050 the next value is 0x00ce. That leaves 125 low-half values, 0x0051
	 * through 0x00cd, unused by any constant here.
	 */
	public static final int compat_button_inset_horizontal_material = 0x7f0d00ce;

	public static final int compat_button_inset_vertical_material = 0x7f0d00cf;

	public static final int compat_button_padding_horizontal_material = 0x7f0d00d0;

	public static final int compat_button_padding_vertical_material = 0x7f0d00d1;

	public static final int compat_control_corner_material = 0x7f0d00d2;

	public static final int compat_notification_large_icon_max_height = 0x7f0d00d3;

	public static final int compat_notification_large_icon_max_width = 0x7f0d00d4;

	/**
	 * This constant and abc_disabled_alpha_material_dark share a suffix but are separate
	 * constants, 0x7f0d0170 here against 0x7f0d002a. A reader must pick the one it means, because
	 * the two never compare equal.
	 */
	public static final int disabled_alpha_material_dark = 0x7f0d0170;

	public static final int disabled_alpha_material_light = 0x7f0d0171;

	/**
	 * Each dark and light pair in this group and the next has adjacent values. For example,
	 * highlight_alpha_material_dark is 0x0222 and highlight_alpha_material_light is 0x0223.
	 */
	public static final int highlight_alpha_material_colored = 0x7f0d0221;

	public static final int highlight_alpha_material_dark = 0x7f0d0222;

	public static final int highlight_alpha_material_light = 0x7f0d0223;

	public static final int hint_alpha_material_dark = 0x7f0d0224;

	public static final int hint_alpha_material_light = 0x7f0d0225;

	public static final int hint_pressed_alpha_material_dark = 0x7f0d0226;

	public static final int hint_pressed_alpha_material_light = 0x7f0d0227;

	public static final int notification_action_icon_size = 0x7f0d026e;

	public static final int notification_action_text_size = 0x7f0d026f;

	public static final int notification_big_circle_margin = 0x7f0d0270;

	public static final int notification_content_margin_start = 0x7f0d0271;

	/**
	 * The low half skips from 0x0271 to 0x0273, so 0x7f0d0272 belongs to no constant in this
	 * class, even though the constants on either side are next to each other in name order.
	 */
	public static final int notification_large_icon_height = 0x7f0d0273;

	public static final int notification_large_icon_width = 0x7f0d0274;

	public static final int notification_main_column_padding_top = 0x7f0d0275;

	public static final int notification_media_narrow_margin = 0x7f0d0276;

	public static final int notification_right_icon_size = 0x7f0d0277;

	public static final int notification_right_side_padding_top = 0x7f0d0278;

	public static final int notification_small_icon_background_padding = 0x7f0d0279;

	public static final int notification_small_icon_size_as_large = 0x7f0d027a;

	public static final int notification_subtext_size = 0x7f0d027b;

	public static final int notification_top_pad = 0x7f0d027c;

	public static final int notification_top_pad_large_text = 0x7f0d027d;

	/**
	 * From here to the end the values run 0x037c through 0x0383 without gaps, eight constants in a
	 * row.
	 */
	public static final int tooltip_corner_radius = 0x7f0d037c;

	public static final int tooltip_horizontal_padding = 0x7f0d037d;

	public static final int tooltip_margin = 0x7f0d037e;

	public static final int tooltip_precise_anchor_extra_offset = 0x7f0d037f;

	public static final int tooltip_precise_anchor_threshold = 0x7f0d0380;

	public static final int tooltip_vertical_padding = 0x7f0d0381;

	public static final int tooltip_y_offset_non_touch = 0x7f0d0382;

	/**
	 * At 0x7f0d0383 this is the largest value in the class. A new constant placed after it by name
	 * keeps the ascending pattern only if its value is greater than this one.
	 */
	public static final int tooltip_y_offset_touch = 0x7f0d0383;
}
