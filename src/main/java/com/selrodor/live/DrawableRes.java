package com.selrodor.live;

/**
 * Drawables, aliases of R.drawable.
 */
public final class DrawableRes {

	public static final int cue_header = R.drawable.cue_header;

	public static final int cue_ic_collapse_arrow = R.drawable.cue_ic_collapse_arrow;

	public static final int cue_ic_expand_arrow = R.drawable.cue_ic_expand_arrow;

	public static final int cue_menu_live = R.drawable.cue_menu_live;

	public static final int cue_nmbg = R.drawable.cue_nmbg;
}
