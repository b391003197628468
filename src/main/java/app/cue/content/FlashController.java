package app.cue.content;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

/**
 * Plays the trivia sound effects as short tones on the music stream. Effect 1 sounds near the end
 * of the rules, 2 when a question starts, 3 on a right answer and 4 on a wrong one. Starting an
 * effect stops the one playing; a looping effect repeats every second until stop() or the next
 * effect. The torch is driven by the fragments' camera controller, not here.
 */
public final class FlashController {
    /**
     * Indexed by effect code; 0 is not used.
     */
    private static final int[] EFFECT_TONES = new int[]{
            ToneGenerator.TONE_PROP_BEEP,
            ToneGenerator.TONE_PROP_BEEP2,
            ToneGenerator.TONE_PROP_BEEP,
            ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_PROP_NACK
    };
    private static final int TONE_DURATION = 200;
    private static final long LOOP_INTERVAL = 1000L;
    private static final int TONE_VOLUME = 80;

    private static ToneGenerator sToneGenerator;
    private static Handler sHandler;
    private static Runnable sLoop;

    private FlashController() {
    }

    /**
     * Called once at startup; every other member needs it first.
     */
    public static void init(Context context) {
        sHandler = new Handler(context.getMainLooper());
        sToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);
    }

    public static void playEffect(final int effect, final boolean loop) {
        stop();
        sToneGenerator.startTone(EFFECT_TONES[effect], TONE_DURATION);
        if (loop) {
            sLoop = () -> playEffect(effect, true);
            sHandler.postDelayed(sLoop, LOOP_INTERVAL);
        }
    }

    public static void stop() {
        if (sLoop != null) {
            sHandler.removeCallbacks(sLoop);
            sLoop = null;
        }
        sToneGenerator.stopTone();
    }
}
