/*
 * A ViewPager that ignores touch and key input, so pages change only through code. Each animated
 * page change takes a fixed 350 ms. At construction, reflection swaps the pager's private scroller
 * for one that forces that duration.
 */
package com.selrodor.live.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        replaceScroller();
    }

    private void replaceScroller() {
        try {
            // Writes a fixed-speed scroller into ViewPager's declared field "mScroller"; if lookup or
            // write fails, the error is only printed and construction still completes.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the pager never consumes a touch, so a drag cannot move pages.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting lets child views still receive their own touches.
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // ViewPager's key handling goes through this method, so returning false turns off keyboard
        // paging.
        return false;
    }

    /**
     * Scroller that always scrolls with a fixed duration.
     */
    private class FixedSpeedScroller extends Scroller {

        FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
            // The requested duration is ignored; every scroll runs 350 ms with the decelerating
            // interpolator.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
