/*
 * Keeps the music stream inside a middle band and lets callers put it back. normalizeMusicVolume
 * returns the previous absolute volume when it changed it and -1 otherwise. setMusicVolume takes
 * that value and treats -1 as nothing to restore. -1 also stands for an unavailable AudioManager
 * throughout.
 */
package app.cue.content;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

public class VolumeUtils {

    /**
     * With maximum 15 and current 12, the fraction is 0.8, above 0.6, so the volume becomes
     * (int)(0.6*15) = 9 and 12 is returned. Current 6 gives 0.4, and nothing changes. Without an
     * AudioManager, vol is -1, which falls outside the band, and the fraction setter also returns
     * -1.
     */
    public static int normalizeMusicVolume(@NonNull Context context) {
        float vol = getStreamVolume(context, AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Compare the volume as a fraction of the stream's maximum
        if (audioManager != null && vol >= 0 && audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0)
            vol /= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (vol < 0.3f || vol > 0.6f)
            return setStreamVolumeFraction(context, AudioManager.STREAM_MUSIC, 0.6f);

        return -1;
    }

    public static int getStreamVolume(@NonNull Context context, int stream) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return -1;
        return audioManager.getStreamVolume(stream);
    }

    public static int setMusicVolume(@NonNull Context context, int volume) {
        if (volume != -1)
            setStreamVolume(context, AudioManager.STREAM_MUSIC, volume);
        // Returns -1 whether or not a volume was set.
        return -1;
    }

    public static int setStreamVolume(@NonNull Context context, int stream, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return -1;
        int prev = audioManager.getStreamVolume(stream);

        // Flag 0 changes the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(stream, volume, 0);
        return prev;
    }

    public static int setStreamVolumeFraction(@NonNull Context context, int stream, float gain) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return -1;
        int maxVolume = audioManager.getStreamMaxVolume(stream);

        // The product is truncated, so 0.6 of a maximum of 7 gives 4.
        return setStreamVolume(context, stream, (int) (gain * maxVolume));
    }
}
