package analytics;

import android.os.Bundle;

/**
 * Receives what {@link Analytics} reports. The app sets one reporter through
 * {@link Analytics#initialize}.
 */
public abstract class AnalyticsReporter {

    /**
     * The throwable is null for plain messages.
     */
    protected abstract void recordError(String error, Throwable throwable);

    protected abstract void logEvent(String event, Bundle params);
}
