/*
 * A horizontally centred row of inflated indicator views in which one child at a time is marked
 * selected. The count comes from the indicators XML attribute, defaulting to 1, or from
 * setIndicators. Every count change rebuilds the children and moves the selection back to the
 * first. setActive range-checks the position against the current child count, then updates the
 * selected state of each child.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import com.selrodor.live.R;


public class IndicatorView extends LinearLayout {

    private int active = 0;
    private int indicatorCount = 1;

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
            // Read once at construction; without attributes the default of 1 stays.
            indicatorCount = ta.getInteger(R.styleable.IndicatorView_indicators, 1);
            ta.recycle();
        }

        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(HORIZONTAL);

        rebuildIndicators();
    }

    private void rebuildIndicators() {
        // Old children are removed first so the child count equals indicatorCount after the loop.
        removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int indicatorRes = R.layout.cue_view_indicator;
        for (int i = 0; i < indicatorCount; i++) {
            addView(inflater.inflate(indicatorRes, this, false));
        }

        // The selection resets to the first indicator. A count of 0 leaves no children, so this
        // call throws.
        setActive(0);
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        // The check uses the real child count: three indicators accept 0, 1 and 2.
        if (active < 0 || active >= getChildCount()) {
            throw new IllegalArgumentException("position is out of indicator range: [0, " + (indicatorCount - 1) + "]");
        }

        this.active = active;

        int indicatorsCount = getChildCount();
        for (int i = 0; i < indicatorsCount; i++) {
            getChildAt(i).setSelected(i == active);
        }
    }

    public void setIndicators(@IntRange(from = 1) int count) {
        this.indicatorCount = count;

        rebuildIndicators();
    }
}
