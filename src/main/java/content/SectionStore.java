/*
 * Keeps one process-wide instance over a private SharedPreferences file, so the picked section
 * survives app restarts; the first call to get creates it and every later call returns that same
 * object, whatever context it passes.
 */
package content;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Keeps the venue section the user picked for light shows, across app starts.
 */
public final class SectionStore {

    private static final String PREFS = "cue_section";
    private static final String KEY_SECTION = "section";

    private static SectionStore sInstance;

    private final SharedPreferences mPrefs;

    private SectionStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SectionStore get(Context context) {
        if (sInstance == null) {
            // The application context is kept, not the caller's, because this instance outlives
            // any activity that first asks for it.
            sInstance = new SectionStore(context.getApplicationContext());
        }
        return sInstance;
    }

    @Nullable
    public String getSection() {
        // Null here means no section has been picked yet, or it was cleared.
        return mPrefs.getString(KEY_SECTION, null);
    }

    /**
     * Null clears the stored section.
     */
    public void setSection(@Nullable String section) {
        mPrefs.edit().putString(KEY_SECTION, section).apply();
    }
}
