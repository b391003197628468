package com.selrodor.live.fragments;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import concurrency.AppExecutors;

/**
 * Shows the remaining time on each tick and triggers the capture when the time runs out.
 */
public final class PictureCountDownTimer extends CountDownTimer {

	final CUESelfieCamFragment fragment;

	PictureCountDownTimer(long millisInFuture, CUESelfieCamFragment fragment, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.fragment = fragment;
	}

	private static final void takePictureAsync(CUESelfieCamFragment fragment) {
		fragment.takePicture();
	}

	public void onFinish() {

		TextView countDownView;
		countDownView = this.fragment.mCountDownView;

		countDownView.setVisibility(View.GONE);

		// The capture request runs on the background executor rather than the main thread.
		AppExecutors.getInstance().getBackgroundExecutor().execute(() -> PictureCountDownTimer.takePictureAsync(fragment));

		return;
	}

	public void onTick(long n) {

		TextView countDownView;
		countDownView = this.fragment.mCountDownView;

		countDownView.setText(CUESelfieCamFragment.Companion.formatCountDown(CUESelfieCamFragment.companion, n));
	}

}
