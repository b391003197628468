package com.selrodor.live;

/**
 * Colours, aliases of R.color.
 */
public final class ColorRes {

	public static final int trivia_correct_answer = R.color.trivia_correct_answer;

	public static final int trivia_incorrect_answer = R.color.trivia_incorrect_answer;

	public static final int trivia_normal_answer = R.color.trivia_normal_answer;

	public static final int trivia_normal_answer_text = R.color.trivia_normal_answer_text;

	public static final int trivia_selected_answer = R.color.trivia_selected_answer;

	public static final int trivia_selected_answer_text = R.color.trivia_selected_answer_text;
}
