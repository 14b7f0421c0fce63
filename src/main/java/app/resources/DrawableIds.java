/*
 * Holds named int constants in the same style as DimenIds: every value is a literal with the upper
 * half 0x7f0b, and the low halves rise strictly in alphabetical name order. There are no methods
 * and no state. Because the upper half differs from the 0x7f0d used by DimenIds, no value here
 * equals any value there, so an int alone shows which of the two classes it came from. These are
 * compile-time constants, so their values are inlined into readers, and renumbering one needs a
 * rebuild of every class that uses it.
 */
package app.resources;

/**
 * Declared final with static members only, so an instance would hold nothing.
 */
public final class DrawableIds {
	/**
	 * The first value has a low half of zero, but the full value 0x7f0b0000 is 2131427328 in
	 * decimal. It is therefore non-zero and positive and cannot equal 0 as an int.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f0b0000;

	public static final int abc_action_bar_item_background_material = 0x7f0b0001;

	public static final int abc_btn_borderless_material = 0x7f0b0002;

	public static final int abc_btn_check_material = 0x7f0b0003;

	/**
	 * The _anim name is a separate constant one above abc_btn_check_material. The extra ending
	 * both changes the name and moves the value by one.
	 */
	public static final int abc_btn_check_material_anim = 0x7f0b0004;

	/**
	 * Names ending in digits, such as _000 here and _015 below, are separate constants with the
	 * consecutive values 0x0005 and 0x0006. The digits are part of the name only and play no part
	 * in the value.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f0b0005;

	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f0b0006;

	public static final int abc_btn_colored_material = 0x7f0b0007;

	public static final int abc_btn_default_mtrl_shape = 0x7f0b0008;

	public static final int abc_btn_radio_material = 0x7f0b0009;

	public static final int abc_btn_radio_material_anim = 0x7f0b000a;

	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f0b000b;

	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f0b000c;

	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f0b000d;

	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f0b000e;

	public static final int abc_cab_background_internal_bg = 0x7f0b000f;

	public static final int abc_cab_background_top_material = 0x7f0b0010;

	public static final int abc_cab_background_top_mtrl_alpha = 0x7f0b0011;

	public static final int abc_control_background_material = 0x7f0b0012;

	public static final int abc_dialog_material_background = 0x7f0b0013;

	public static final int abc_edit_text_material = 0x7f0b0014;

	public static final int abc_ic_ab_back_material = 0x7f0b0015;

	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f0b0016;

	public static final int abc_ic_clear_material = 0x7f0b0017;

	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f0b0018;

	public static final int abc_ic_go_search_api_material = 0x7f0b0019;

	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f0b001a;

	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f0b001b;

	public static final int abc_ic_menu_overflow_material = 0x7f0b001c;

	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f0b001d;

	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f0b001e;

	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f0b001f;

	public static final int abc_ic_search_api_material = 0x7f0b0020;

	public static final int abc_ic_star_black_16dp = 0x7f0b0021;

	public static final int abc_ic_star_black_36dp = 0x7f0b0022;

	public static final int abc_ic_star_black_48dp = 0x7f0b0023;

	public static final int abc_ic_star_half_black_16dp = 0x7f0b0024;

	public static final int abc_ic_star_half_black_36dp = 0x7f0b0025;

	public static final int abc_ic_star_half_black_48dp = 0x7f0b0026;

	public static final int abc_ic_voice_search_api_material = 0x7f0b0027;

	public static final int abc_item_background_holo_dark = 0x7f0b0028;

	public static final int abc_item_background_holo_light = 0x7f0b0029;

	public static final int abc_list_divider_material = 0x7f0b002a;

	public static final int abc_list_divider_mtrl_alpha = 0x7f0b002b;

	public static final int abc_list_focused_holo = 0x7f0b002c;

	public static final int abc_list_longpressed_holo = 0x7f0b002d;

	public static final int abc_list_pressed_holo_dark = 0x7f0b002e;

	public static final int abc_list_pressed_holo_light = 0x7f0b002f;

	public static final int abc_list_selector_background_transition_holo_dark = 0x7f0b0030;

	public static final int abc_list_selector_background_transition_holo_light = 0x7f0b0031;

	public static final int abc_list_selector_disabled_holo_dark = 0x7f0b0032;

	public static final int abc_list_selector_disabled_holo_light = 0x7f0b0033;

	public static final int abc_list_selector_holo_dark = 0x7f0b0034;

	public static final int abc_list_selector_holo_light = 0x7f0b0035;

	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f0b0036;

	public static final int abc_popup_background_mtrl_mult = 0x7f0b0037;

	public static final int abc_ratingbar_indicator_material = 0x7f0b0038;

	public static final int abc_ratingbar_material = 0x7f0b0039;

	public static final int abc_ratingbar_small_material = 0x7f0b003a;

	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f0b003b;

	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f0b003c;

	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f0b003d;

	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f0b003e;

	public static final int abc_scrubber_track_mtrl_alpha = 0x7f0b003f;

	public static final int abc_seekbar_thumb_material = 0x7f0b0040;

	public static final int abc_seekbar_tick_mark_material = 0x7f0b0041;

	public static final int abc_seekbar_track_material = 0x7f0b0042;

	public static final int abc_spinner_mtrl_am_alpha = 0x7f0b0043;

	public static final int abc_spinner_textfield_background_material = 0x7f0b0044;

	public static final int abc_switch_thumb_material = 0x7f0b0045;

	public static final int abc_switch_track_mtrl_alpha = 0x7f0b0046;

	public static final int abc_tab_indicator_material = 0x7f0b0047;

	public static final int abc_tab_indicator_mtrl_alpha = 0x7f0b0048;

	public static final int abc_text_cursor_material = 0x7f0b0049;

	public static final int abc_text_select_handle_left_mtrl_dark = 0x7f0b004a;

	public static final int abc_text_select_handle_left_mtrl_light = 0x7f0b004b;

	public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f0b004c;

	public static final int abc_text_select_handle_middle_mtrl_light = 0x7f0b004d;

	public static final int abc_text_select_handle_right_mtrl_dark = 0x7f0b004e;

	public static final int abc_text_select_handle_right_mtrl_light = 0x7f0b004f;

	public static final int abc_textfield_activated_mtrl_alpha = 0x7f0b0050;

	public static final int abc_textfield_default_mtrl_alpha = 0x7f0b0051;

	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f0b0052;

	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f0b0053;

	public static final int abc_textfield_search_material = 0x7f0b0054;

	/**
	 * This closes the first run, 0x0000 through 0x0055, which has no gaps and holds 86 constants.
	 */
	public static final int abc_vector_test = 0x7f0b0055;

	/**
	 * The low half resumes at 0x0099, so 67 values, 0x0056 through 0x0098, are unused here. Eight
	 * constants then run contiguously to 0x00a0.
	 */
	public static final int btn_checkbox_checked_mtrl = 0x7f0b0099;

	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0b009a;

	public static final int btn_checkbox_unchecked_mtrl = 0x7f0b009b;

	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0b009c;

	public static final int btn_radio_off_mtrl = 0x7f0b009d;

	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0b009e;

	public static final int btn_radio_on_mtrl = 0x7f0b009f;

	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0b00a0;

	/**
	 * The low half jumps from 0x00a0 to 0x05b2. From here twelve constants run without gaps up to
	 * 0x05bd.
	 */
	public static final int notification_action_background = 0x7f0b05b2;

	public static final int notification_bg = 0x7f0b05b3;

	public static final int notification_bg_low = 0x7f0b05b4;

	public static final int notification_bg_low_normal = 0x7f0b05b5;

	public static final int notification_bg_low_pressed = 0x7f0b05b6;

	public static final int notification_bg_normal = 0x7f0b05b7;

	public static final int notification_bg_normal_pressed = 0x7f0b05b8;

	public static final int notification_icon_background = 0x7f0b05b9;

	public static final int notification_template_icon_bg = 0x7f0b05ba;

	public static final int notification_template_icon_low_bg = 0x7f0b05bb;

	public static final int notification_tile_bg = 0x7f0b05bc;

	public static final int notify_panel_notification_icon_bg = 0x7f0b05bd;

	/**
	 * The last two values, 0x079f and 0x07a0, are adjacent, and their names differ only in the
	 * dark and light endings.
	 */
	public static final int tooltip_frame_dark = 0x7f0b079f;

	/**
	 * At 0x7f0b07a0 this is the largest value in the class. A constant added after it by name must
	 * exceed it to keep the ascending order.
	 */
	public static final int tooltip_frame_light = 0x7f0b07a0;
}
