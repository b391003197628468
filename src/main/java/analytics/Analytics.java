package analytics;

import android.content.Context;

import com.selrodor.live.analytics.CUEJsonParseException;

import logging.Logger;

/**
 * App-wide analytics entry point. Every call is a no-op until {@link #initialize} has set the
 * reporter, so code that runs without the app (library use, workers) can call it freely.
 * An instance serves as the {@link Logger} of the JSON parsers.
 */
public class Analytics implements Logger {

    private static volatile AnalyticsReporter reporter;

    private final Context context;

    public Analytics(Context context) {
        this.context = context;
    }

    public static void initialize(Context context, AnalyticsReporter analyticsReporter) {
        reporter = analyticsReporter;
    }

    /**
     * A plain message (breadcrumb).
     */
    public static void log(Context context, String message) {
        AnalyticsReporter r = reporter;
        if (r != null) {
            r.recordError(message, null);
        }
    }

    public static void logEvent(Context context, AnalyticsEvent event) {
        AnalyticsReporter r = reporter;
        if (r != null) {
            r.logEvent(event.getName(), event.getParams());
        }
    }

    /**
     * An error without an exception is recorded as a non-fatal exception with the message.
     */
    public static void logError(Context context, String error) {
        logError(context, error, new Exception(error));
    }

    public static void logError(Context context, String error, Throwable throwable) {
        AnalyticsReporter r = reporter;
        if (r != null) {
            r.recordError(error, throwable);
        }
    }

    /**
     * Reports a JSON text that failed to parse.
     */
    @Override
    public void error(String json, Throwable e) {
        CUEJsonParseException exception = new CUEJsonParseException(json, e);
        logError(context, exception.getMessage(), exception);
    }
}
