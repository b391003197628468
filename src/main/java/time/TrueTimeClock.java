package time;

import com.instacart.library.truetime.TrueTime;

/**
 * The NTP-synced clock (CUEInitializer syncs TrueTime at start). Until the first sync succeeds it
 * is the device clock.
 */
public final class TrueTimeClock {

    public static final TrueTimeClock INSTANCE = new TrueTimeClock();

    private TrueTimeClock() {
    }

    public long getTrueTimeMillis() {
        return TrueTime.isInitialized() ? TrueTime.now().getTime() : System.currentTimeMillis();
    }
}
