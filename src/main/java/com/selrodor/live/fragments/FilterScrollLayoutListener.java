/*
 * Once, without animation, scrolls the filter list so the item at the initial position sits on its
 * snap point after the first layout that contains that item.
 */
package com.selrodor.live.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

public final class FilterScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final RecyclerView.LayoutManager layoutManager;
	final int position;
	final CUESelfieCamFragment fragment;
	final ViewTreeObserver viewTreeObserver;

	FilterScrollLayoutListener(RecyclerView.LayoutManager layoutManager, int position, CUESelfieCamFragment fragment, ViewTreeObserver viewTreeObserver) {
		super();
		this.layoutManager = layoutManager;
		this.position = position;
		this.fragment = fragment;
		this.viewTreeObserver = viewTreeObserver;
	}

	@Override
	public void onGlobalLayout() {

		View view = this.layoutManager.findViewByPosition(this.position);

		if (view == null) {
			return;
		}

		this.fragment.scrollToFilterPosition(view, false);
		// The listener is removed only after the item exists, so earlier layout passes without it
		// are retried.
		this.viewTreeObserver.removeOnGlobalLayoutListener(this);
	}

}
