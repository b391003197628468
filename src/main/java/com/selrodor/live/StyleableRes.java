package com.selrodor.live;

/**
 * Styleable attribute arrays and their indices, aliases of R.styleable.
 */
public final class StyleableRes {

	public static final int[] IndicatorView = R.styleable.IndicatorView;

	public static final int IndicatorView_indicators = R.styleable.IndicatorView_indicators;

	public static final int[] ScoreView = R.styleable.ScoreView;

	public static final int ScoreView_layout = R.styleable.ScoreView_layout;

	public static final int ScoreView_size = R.styleable.ScoreView_size;
}
