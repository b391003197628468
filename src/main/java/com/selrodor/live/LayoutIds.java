package com.selrodor.live;

/**
 * Layouts, aliases of R.layout.
 */
public final class LayoutIds {

	public static final int cue_fragment_main = R.layout.cue_fragment_main;
}
