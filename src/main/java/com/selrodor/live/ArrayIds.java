/*
 * Holds eleven int identifiers with consecutive values from 2130903040 to 2130903050, assigned in
 * the alphabetical order of the field names.
 */
package com.selrodor.live;

public final class ArrayIds {

	public static final int cue_app_name_templates;

	public static final int cue_demo_triggers;

	public static final int cue_help_bodies;

	public static final int cue_help_titles;

	public static final int cue_instructions_images;

	public static final int cue_instructions_subtitles;

	public static final int cue_instructions_titles;

	public static final int cue_menu;

	/**
	 * This is the only field given its value in its declaration, so it alone is a constant
	 * expression usable as a switch case label; the fields set in the static block are read at run
	 * time.
	 */
	public static final int kSECTIONS = 2130903048;

	public static final int trivia_loading_messages;

	public static final int trivia_question_titles;

	static {
		cue_app_name_templates = 2130903040;
		cue_demo_triggers = 2130903041;
		cue_help_bodies = 2130903042;
		cue_help_titles = 2130903043;
		cue_instructions_images = 2130903044;
		cue_instructions_subtitles = 2130903045;
		cue_instructions_titles = 2130903046;
		cue_menu = 2130903047;
		trivia_loading_messages = 2130903049;
		trivia_question_titles = 2130903050;
	}
}
