package com.selrodor.live;

/**
 * View ids, aliases of R.id.
 */
public final class ViewIds {

	public static final int cue_fragment_container = R.id.cue_fragment_container;
}
