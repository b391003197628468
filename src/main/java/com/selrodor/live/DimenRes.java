package com.selrodor.live;

/**
 * Dimensions, aliases of R.dimen.
 */
public final class DimenRes {

	public static final int cue_section_selector_title_height = R.dimen.cue_section_selector_title_height;
}
