package graphics;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableTint {

    private DrawableTint() {
    }

    /**
     * Tints the drawable itself (no wrapper), so a layer of a LayerDrawable or a view's background
     * changes in place.
     */
    public static void tint(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
