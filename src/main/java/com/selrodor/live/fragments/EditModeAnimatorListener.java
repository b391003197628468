/*
 * Stops the fragment's camera preview once the edit-mode controls have finished fading in.
 */
package com.selrodor.live.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class EditModeAnimatorListener extends AnimatorListenerAdapter {

	EditModeAnimatorListener(CUESelfieCamFragment fragment) {
		super();

		this.fragment = fragment;
	}

	final CUESelfieCamFragment fragment;

	public void onAnimationEnd(Animator animation) {
		this.fragment.getCameraController().stopPreview();
	}

}
