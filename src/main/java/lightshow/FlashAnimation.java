package lightshow;

import androidx.annotation.ColorInt;

/**
 * How a colour or image step changes the screen: the colour to show, the opacity, and the time in
 * ms the change takes.
 */
public class FlashAnimation {

    @ColorInt
    public final int color;

    public final float alpha;

    public final long duration;

    public FlashAnimation(@ColorInt int color, float alpha, long duration) {
        this.color = color;
        this.alpha = alpha;
        this.duration = duration;
    }
}
