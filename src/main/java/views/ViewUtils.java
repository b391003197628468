package views;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setVisible(View view, boolean visible) {
        view.animate().cancel();
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Fades the view in or out. Once a fade-out ends the view is gone with its alpha restored, so
     * setVisible shows it fully again.
     */
    public static void setVisibleAnimated(View view, boolean visible) {
        // Cancelling runs a pending fade-out's end action first.
        view.animate().cancel();
        long duration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (visible) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(duration).start();
        } else {
            view.animate().alpha(0f).setDuration(duration)
                    .withEndAction(() -> {
                        view.setVisibility(View.GONE);
                        view.setAlpha(1f);
                    }).start();
        }
    }
}
