/*
 * Counts down to the selfie capture. Each tick writes the remaining time in tenths of a second
 * into the fragment's countdown view. At the end it hides that view and asks the fragment to take
 * the picture on a background executor.
 */
package com.selrodor.live.fragments;

import android.os.CountDownTimer;
import android.view.View;

import concurrency.AppExecutors;

public final class PictureCountDownTimer extends CountDownTimer {

	final CUESelfieCamFragment fragment;

	PictureCountDownTimer(long millisInFuture, CUESelfieCamFragment fragment, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.fragment = fragment;
	}

	private static void takePictureAsync(CUESelfieCamFragment fragment) {
		fragment.takePicture();
	}

	public void onFinish() {

		this.fragment.mCountDownView.setVisibility(View.GONE);

		AppExecutors.getInstance().getBackgroundExecutor().execute(() -> PictureCountDownTimer.takePictureAsync(fragment));
	}

	public void onTick(long millisUntilFinished) {

		this.fragment.mCountDownView.setText(CUESelfieCamFragment.Companion.formatCountDown(CUESelfieCamFragment.companion, millisUntilFinished));
	}

}
