package com.selrodor.live;

/**
 * View animations, aliases of R.anim.
 */
public final class AnimRes {

	public static final int cue_ligthshow_direction_animation = R.anim.cue_ligthshow_direction_animation;
}
