package review;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;

/**
 * Asks once for a store review, after the user has seen a few light shows to their end.
 */
public class ReviewController {

    private static final String PREFS = "cue_review";
    private static final String KEY_SHOWS = "finished_shows";
    private static final String KEY_ASKED = "asked";

    /** Finished shows before the prompt. */
    private static final int SHOWS_BEFORE_REVIEW = 3;

    /** A link step sent the user out of the app; the prompt waits for another show. */
    private static final int LINK_REQUEST = 6;

    private final SharedPreferences mPrefs;

    public ReviewController(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Counts a show that ended, and tells whether to ask for a review now.
     *
     * @param lastRequestType type of the show's last step
     */
    public boolean shouldShowReview(int lastRequestType, CUEData cueData) {
        int shows = mPrefs.getInt(KEY_SHOWS, 0) + 1;
        mPrefs.edit().putInt(KEY_SHOWS, shows).apply();
        return !mPrefs.getBoolean(KEY_ASKED, false)
                && shows >= SHOWS_BEFORE_REVIEW
                && lastRequestType != LINK_REQUEST;
    }

    /**
     * Shows the review prompt; rating opens the app's store page. The prompt is not shown again.
     *
     * @param toneId id of the show that just ended
     */
    public void showReview(Activity activity, int toneId) {
        mPrefs.edit().putBoolean(KEY_ASKED, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lightshow_review_title)
                .setMessage(R.string.lightshow_review_message)
                .setPositiveButton(R.string.lightshow_review_rate, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No store app on this device.
                    }
                })
                .setNegativeButton(R.string.lightshow_review_later, null)
                .show();
    }
}
