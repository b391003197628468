package content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The onboarding steps already done, kept in SharedPreferences. Until both the microphone and the
 * notification steps are recorded, onboarding is the first screen.
 */
public final class SetupState {

    private static final String KEY_MIC = "mic_permission";
    private static final String KEY_NOTIFICATION = "notification_permission";

    private final SharedPreferences prefs;

    private SetupState(Context context) {
        prefs = context.getSharedPreferences("cue_setup_state", Context.MODE_PRIVATE);
    }

    /**
     * The framework keeps one SharedPreferences per file, so every instance reads the same state.
     */
    public static SetupState getInstance(Context context) {
        return new SetupState(context.getApplicationContext());
    }

    /**
     * True once RECORD_AUDIO was granted in onboarding.
     */
    public boolean hasMicPermission() {
        return prefs.getBoolean(KEY_MIC, false);
    }

    public void setMicPermission(boolean granted) {
        prefs.edit().putBoolean(KEY_MIC, granted).apply();
    }

    /**
     * True once the notification step was answered (granted or not; notifications are optional).
     */
    public boolean hasNotificationPermission() {
        return prefs.getBoolean(KEY_NOTIFICATION, false);
    }

    public void setNotificationPermission(boolean answered) {
        prefs.edit().putBoolean(KEY_NOTIFICATION, answered).apply();
    }
}
