package com.selrodor.live;

/**
 * View and menu ids, aliases of R.id.
 */
public final class IdRes {

	public static final int cue_drawer_layout = R.id.cue_drawer_layout;

	public static final int cue_fragment = R.id.cue_fragment;

	public static final int cue_lightshow_winner_message = R.id.cue_lightshow_winner_message;

	public static final int cue_ls_content_container = R.id.cue_ls_content_container;

	public static final int cue_ls_instructions = R.id.cue_ls_instructions;

	public static final int cue_ls_instructions_view = R.id.cue_ls_instructions_view;

	public static final int cue_menu_color = R.id.cue_menu_color;

	public static final int cue_navigation_animation = R.id.cue_navigation_animation;

	public static final int cue_navigation_header = R.id.cue_navigation_header;

	public static final int cue_navigation_image = R.id.cue_navigation_image;

	public static final int cue_navigation_view = R.id.cue_navigation_view;

	public static final int cue_section_selector = R.id.cue_section_selector;

	public static final int cue_section_selector_list = R.id.cue_section_selector_list;

	public static final int cue_section_selector_submit = R.id.cue_section_selector_submit;

	public static final int cue_section_selector_title = R.id.cue_section_selector_title;

	public static final int cue_texture_view = R.id.cue_texture_view;

	public static final int cue_trivia_answer_text = R.id.cue_trivia_answer_text;

	public static final int cue_trivia_form_email = R.id.cue_trivia_form_email;

	public static final int cue_trivia_form_email_layout = R.id.cue_trivia_form_email_layout;

	public static final int cue_trivia_form_fullname = R.id.cue_trivia_form_fullname;

	public static final int cue_trivia_form_fullname_layout = R.id.cue_trivia_form_fullname_layout;

	public static final int cue_trivia_form_phone = R.id.cue_trivia_form_phone;

	public static final int cue_trivia_form_phone_layout = R.id.cue_trivia_form_phone_layout;

	public static final int cue_trivia_form_submit = R.id.cue_trivia_form_submit;

	public static final int cueinfo_bodyTV = R.id.cueinfo_bodyTV;

	public static final int cueinfo_disclaimerTV = R.id.cueinfo_disclaimerTV;

	public static final int cueinfo_emailButton = R.id.cueinfo_emailButton;

	public static final int cueinfo_fomoButton = R.id.cueinfo_fomoButton;

	public static final int cueinfo_fomoTV = R.id.cueinfo_fomoTV;

	public static final int cueinfo_footerBodyCenterTV = R.id.cueinfo_footerBodyCenterTV;

	public static final int cueinfo_footerBodyLeftTV = R.id.cueinfo_footerBodyLeftTV;

	public static final int cueinfo_footerBodyRightTV = R.id.cueinfo_footerBodyRightTV;

	public static final int cueinfo_footerTitleCenterTV = R.id.cueinfo_footerTitleCenterTV;

	public static final int cueinfo_footerTitleLeftTV = R.id.cueinfo_footerTitleLeftTV;

	public static final int cueinfo_footerTitleRightTV = R.id.cueinfo_footerTitleRightTV;

	public static final int cueinfo_subtitleTV = R.id.cueinfo_subtitleTV;

	public static final int cueinfo_titleTV = R.id.cueinfo_titleTV;

	public static final int cueinfo_version = R.id.cueinfo_version;

	public static final int light_show_camera_overlay = R.id.light_show_camera_overlay;

	public static final int light_show_color_background = R.id.light_show_color_background;

	public static final int light_show_directions_label = R.id.light_show_directions_label;

	public static final int light_show_home_banner = R.id.light_show_home_banner;

	public static final int light_show_image_background = R.id.light_show_image_background;

	public static final int light_show_image_foreground = R.id.light_show_image_foreground;

	public static final int light_show_logo_animation = R.id.light_show_logo_animation;

	public static final int light_show_logo_container = R.id.light_show_logo_container;

	public static final int light_show_record = R.id.light_show_record;

	public static final int light_show_winner_form = R.id.light_show_winner_form;

	public static final int nav_demo = R.id.nav_demo;

	public static final int nav_help = R.id.nav_help;

	public static final int nav_info = R.id.nav_info;

	public static final int nav_live = R.id.nav_live;

	public static final int navigation_group = R.id.navigation_group;

	public static final int qr_code_image = R.id.qr_code_image;

	public static final int selfie_cam_bottom_image_view = R.id.selfie_cam_bottom_image_view;

	public static final int selfie_cam_camera_layout = R.id.selfie_cam_camera_layout;

	public static final int selfie_cam_count_down_view = R.id.selfie_cam_count_down_view;

	public static final int selfie_cam_filters_image = R.id.selfie_cam_filters_image;

	public static final int selfie_cam_filters_recycler_view = R.id.selfie_cam_filters_recycler_view;

	public static final int selfie_cam_filters_retake_icon = R.id.selfie_cam_filters_retake_icon;

	public static final int selfie_cam_filters_retake_text = R.id.selfie_cam_filters_retake_text;

	public static final int selfie_cam_filters_save_icon = R.id.selfie_cam_filters_save_icon;

	public static final int selfie_cam_filters_save_text = R.id.selfie_cam_filters_save_text;

	public static final int selfie_cam_filters_share_button = R.id.selfie_cam_filters_share_button;

	public static final int selfie_cam_filters_stub = R.id.selfie_cam_filters_stub;

	public static final int selfie_cam_image = R.id.selfie_cam_image;

	public static final int selfie_cam_shutter_view = R.id.selfie_cam_shutter_view;

	public static final int selfie_cam_title_view = R.id.selfie_cam_title_view;

	public static final int trivia_game_score_text = R.id.trivia_game_score_text;
}
