/*
 * Tints a Lottie animation at runtime with a single colour through a value callback, without
 * changing the animation's data.
 */
package animation;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;

public final class LottieColorUtils {

    private LottieColorUtils() {
    }

    /**
     * Recolors every layer of the animation with the color.
     */
    public static void applyColor(LottieAnimationView animationView, int color) {
        // The "**" key path matches layers at any depth, and SRC_ATOP keeps each layer's alpha
        // while replacing its colour.
        animationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new LottieValueCallback<>(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)));
    }
}
