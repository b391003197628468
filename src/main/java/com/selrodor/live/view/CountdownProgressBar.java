/*
 * A progress bar whose secondary-progress layer switches colour once progress reaches a threshold.
 * Every setProgress call recomputes that colour. The colour setters re-run setProgress with the
 * current progress so a change shows at once. The progress drawable must be a LayerDrawable with
 * progress and secondaryProgress layers. A colour of -1 means unset and is never applied as a
 * tint.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import graphics.DrawableTint;

public class CountdownProgressBar extends ProgressBar {

    /**
     * -1 marks a colour as unset.
     */
    private int backgroundColor = -1;
    /**
     * Caches the last chosen colour so the drawable is retinted only when the choice changes.
     */
    private int currentColor = -1;
    private int timeExpiringColor = -1;
    /**
     * Compared directly with the progress value. Progress below it uses the background colour, and
     * progress at or above it uses the expiring colour. For example, with 5000, progress 4999
     * gives background and 5000 gives expiring. At the default of 0, any non-negative progress
     * picks the expiring colour.
     */
    private int timeExpiringTimeout;

    public CountdownProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateSecondaryColor(int progress) {
        int color;
        if (progress < timeExpiringTimeout) {
            color = backgroundColor;
        } else {
            color = timeExpiringColor;
        }

        if (currentColor == color) {
            return;
        }
        currentColor = color;

        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable();
        Drawable secondaryProgress = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);

        // When the chosen colour is -1, it is still recorded as current but no tint is applied, so
        // the layer keeps its previous tint.
        if (color != -1) {
            DrawableTint.tint(secondaryProgress, color);
        }
    }

    public void disableTimeExpiring() {
        // With the threshold at Integer.MAX_VALUE, any progress below it keeps the background
        // colour.
        timeExpiringTimeout = Integer.MAX_VALUE;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;

        // Re-applying the current progress reruns the colour choice with the new background.
        int progress = getProgress();
        setProgress(progress);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

        updateSecondaryColor(progress);
    }

    public void setProgressColor(int progressColor) {
        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable();
        Drawable progress = layerDrawable.findDrawableByLayerId(android.R.id.progress);
        if (progressColor != -1) {
            DrawableTint.tint(progress, progressColor);
        }
    }

    public void setTimeExpiringColor(int color) {
        this.timeExpiringColor = color;

        int progress = getProgress();
        setProgress(progress);
    }

    /**
     * Despite the name, this is compared with progress values, so it must be given in the same
     * unit as the progress.
     */
    public void setTimeExpiringTimeout(int timeoutMillis) {
        this.timeExpiringTimeout = timeoutMillis;
    }
}
