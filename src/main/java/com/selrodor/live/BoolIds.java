/*
 * Holds consecutive int identifiers for boolean resources; CUEFragment reads
 * cue_show_microphone_screen through getResources().getBoolean.
 */
package com.selrodor.live;

public final class BoolIds {

	public static final int abc_action_bar_embed_tabs = 2131034112;

	public static final int abc_config_actionMenuItemAllCaps = 2131034113;

	public static final int cue_clean_fresco_cache_on_low_memory;

	public static final int cue_relay_ble = 2131034115;

	public static final int cue_show_microphone_screen;

	public static final int cue_show_onboarding_event_screen;

	public static final int enable_system_alarm_service_default = 2131034118;

	public static final int enable_system_foreground_service_default = 2131034119;

	public static final int enable_system_job_service_default = 2131034120;

	public static final int mtrl_btn_textappearance_all_caps = 2131034121;

	public static final int workmanager_test_configuration = 2131034122;

	static {
		// Fields set in this block are not constant expressions, unlike those initialized in their
		// declarations, so they cannot be used as switch case labels.
		cue_clean_fresco_cache_on_low_memory = 2131034114;
		cue_show_microphone_screen = 2131034116;
		cue_show_onboarding_event_screen = 2131034117;
	}
}
