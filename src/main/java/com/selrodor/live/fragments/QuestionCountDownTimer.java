/*
 * Drives one trivia question for the fragment: each tick reports the time left against the full
 * question length, and finishing hands off to scoring with a fixed 2000 ms result phase.
 */
package com.selrodor.live.fragments;

import android.os.CountDownTimer;

public final class QuestionCountDownTimer extends CountDownTimer {

    @Override
    public void onFinish() {
        fragment.onQuestionTimeout(QUESTION_TIMEOUT);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        fragment.updateQuestionProgress(millisUntilFinished, duration);
    }

    QuestionCountDownTimer(long millisInFuture, CUETriviaGameFragment fragment, int duration, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
        // duration is the full question length, not millisInFuture, so a late-joined question's
        // bar starts part-filled.
        this.duration = duration;
    }

    private final CUETriviaGameFragment fragment;
    private final int duration;
    private static final long QUESTION_TIMEOUT = 2000L;

}
