package com.selrodor.live;

/**
 * Strings, aliases of R.string.
 */
public final class StringRes {

	public static final int cue_app_name = R.string.cue_app_name;

	public static final int cue_demo_api_key = R.string.cue_demo_api_key;

	public static final int cue_demo_ls_trigger_03 = R.string.cue_demo_ls_trigger_03;

	public static final int cue_demo_sc_trigger_03 = R.string.cue_demo_sc_trigger_03;

	public static final int cue_demo_trivia_trigger_03 = R.string.cue_demo_trivia_trigger_03;

	public static final int cue_generic_error_message = R.string.cue_generic_error_message;

	public static final int cue_section_selector_title_section_template = R.string.cue_section_selector_title_section_template;

	public static final int cue_send_email_title = R.string.cue_send_email_title;

	public static final int cue_support_email = R.string.cue_support_email;

	public static final int cue_use_fresco = R.string.cue_use_fresco;

	public static final int cue_version_template = R.string.cue_version_template;

	public static final int email_subject = R.string.email_subject;

	public static final int fragment_title_info = R.string.fragment_title_info;

	public static final int kBODY_INITIAL_VALUE = R.string.kBODY_INITIAL_VALUE;

	public static final int kDISCLAIMER_INITIAL_VALUE = R.string.kDISCLAIMER_INITIAL_VALUE;

	public static final int kFOMOBUTTON_INITIAL_VALUE = R.string.kFOMOBUTTON_INITIAL_VALUE;

	public static final int kFOMO_INITIAL_VALUE = R.string.kFOMO_INITIAL_VALUE;

	public static final int kFOOTERBODYCENTER_INITIAL_VALUE = R.string.kFOOTERBODYCENTER_INITIAL_VALUE;

	public static final int kFOOTERBODYLEFT_INITIAL_VALUE = R.string.kFOOTERBODYLEFT_INITIAL_VALUE;

	public static final int kFOOTERBODYRIGHT_INITIAL_VALUE = R.string.kFOOTERBODYRIGHT_INITIAL_VALUE;

	public static final int kFOOTERTITLECENTER_INITIAL_VALUE = R.string.kFOOTERTITLECENTER_INITIAL_VALUE;

	public static final int kFOOTERTITLELEFT_INITIAL_VALUE = R.string.kFOOTERTITLELEFT_INITIAL_VALUE;

	public static final int kFOOTERTITLERIGHT_INITIAL_VALUE = R.string.kFOOTERTITLERIGHT_INITIAL_VALUE;

	public static final int kLINKURL_INITIAL_VALUE = R.string.kLINKURL_INITIAL_VALUE;

	public static final int kSUBTITLE_INITIAL_VALUE = R.string.kSUBTITLE_INITIAL_VALUE;

	public static final int kTITLE_INITIAL_VALUE = R.string.kTITLE_INITIAL_VALUE;

	public static final int selfie_cam_forwarding_dialog_open = R.string.selfie_cam_forwarding_dialog_open;

	public static final int selfie_cam_no_filter = R.string.selfie_cam_no_filter;

	public static final int selfie_cam_open_saved_message = R.string.selfie_cam_open_saved_message;

	public static final int selfie_cam_open_saved_picture = R.string.selfie_cam_open_saved_picture;

	public static final int selfie_cam_share_to_video_board_message = R.string.selfie_cam_share_to_video_board_message;

	public static final int sentry_key = R.string.sentry_key;

	public static final int trivia_form_email_error = R.string.trivia_form_email_error;

	public static final int trivia_form_fullname_error = R.string.trivia_form_fullname_error;

	public static final int trivia_form_phone_error = R.string.trivia_form_phone_error;
}
