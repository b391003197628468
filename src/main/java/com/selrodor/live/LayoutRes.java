package com.selrodor.live;

/**
 * Layouts, aliases of R.layout.
 */
public final class LayoutRes {

	public static final int cue_activity_main = R.layout.cue_activity_main;

	public static final int cue_fragment_info = R.layout.cue_fragment_info;

	public static final int cue_fragment_light_show = R.layout.cue_fragment_light_show;

	public static final int cue_fragment_selfie_cam = R.layout.cue_fragment_selfie_cam;

	public static final int cue_li_selfie_cam_filter_text = R.layout.cue_li_selfie_cam_filter_text;

	public static final int cue_view_indicator = R.layout.cue_view_indicator;

	public static final int cue_view_score_view_game = R.layout.cue_view_score_view_game;

	public static final int cue_view_trivia_answer = R.layout.cue_view_trivia_answer;
}
