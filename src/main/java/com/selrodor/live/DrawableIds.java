/*
 * Holds fifteen int identifiers with consecutive values from 2131755008 to 2131755022, assigned in
 * the alphabetical order of the field names.
 */
package com.selrodor.live;

public final class DrawableIds {

	public static final int cue_answer_correct;

	public static final int cue_answer_incorrect;

	public static final int cue_demo_airplane = 2131755010;

	public static final int cue_demo_loading;

	public static final int cue_home_listening = 2131755012;

	public static final int cue_navigation_halftone = 2131755013;

	public static final int cue_onboard_camera;

	public static final int cue_onboard_event;

	public static final int cue_onboard_mic;

	public static final int cue_onboard_notification = 2131755017;

	public static final int cue_onboard_robot = 2131755018;

	public static final int cue_question_countdown;

	public static final int cue_recording_button;

	public static final int cue_recording_save;

	public static final int cue_rules_countdown;

	static {
		// Values set here are fixed only at class initialization, so unlike the inline ones they
		// cannot serve as switch case labels or be folded into other classes.
		cue_answer_correct = 2131755008;
		cue_answer_incorrect = 2131755009;
		cue_demo_loading = 2131755011;
		cue_onboard_camera = 2131755014;
		cue_onboard_event = 2131755015;
		cue_onboard_mic = 2131755016;
		cue_question_countdown = 2131755019;
		cue_recording_button = 2131755020;
		cue_recording_save = 2131755021;
		cue_rules_countdown = 2131755022;
	}
}
