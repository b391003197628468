/*
 * Runs an endless scale pulse on a view. The animator starts at once and is not returned, so the
 * caller gets no handle to stop it.
 */
package animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public final class TextAnimator {

    private static final long PULSE_DURATION = 600;
    private static final float PULSE_SCALE = 1.1f;

    private TextAnimator() {
    }

    /**
     * Grows and shrinks the view without end to draw attention to it.
     */
    public static void pulse(View view) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, PULSE_SCALE),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, PULSE_SCALE));
        animator.setDuration(PULSE_DURATION);
        // With REVERSE, each repeat runs backward. One full grow-and-shrink therefore takes 2 ×
        // 600 = 1200 ms, moving between scale 1 and 1.1.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }
}
