package repository;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per trigger id, the time of the last accepted trigger, so a UPN heard again within its
 * cooldown can be dropped. Kept in SharedPreferences, so cooldowns outlive the process.
 */
public final class CooldownStore {

    private final SharedPreferences prefs;

    public CooldownStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cue_cooldowns", Context.MODE_PRIVATE);
    }

    /**
     * @return epoch ms of the last accepted trigger, 0 if none
     */
    public long getLastTrigger(String triggerId) {
        return prefs.getLong(triggerId, 0L);
    }

    public void markTriggered(String triggerId, long nowMs) {
        prefs.edit().putLong(triggerId, nowMs).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * A heard trigger: engine mode, trigger id, detection latency in ms and epoch ms of receipt.
     */
    public static final class TriggerEvent {
        private final int mode;
        private final String tone;
        private final long latency;
        private final long timestamp;

        public TriggerEvent(int mode, String tone, long latency, long timestampMs) {
            this.mode = mode;
            this.tone = tone;
            this.latency = latency;
            this.timestamp = timestampMs;
        }

        public int getMode() {
            return mode;
        }

        public String getTone() {
            return tone;
        }

        public long getLatency() {
            return latency;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
