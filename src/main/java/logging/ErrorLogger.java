/*
 * Static pass-through that forwards error reports, with or without a throwable, straight to
 * Analytics.logError; the private constructor keeps the class from being instantiated.
 */
package logging;

import android.content.Context;

import analytics.Analytics;

/**
 * Reports errors through {@link Analytics}.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logException(Context context, String message, Throwable throwable) {
        Analytics.logError(context, message, throwable);
    }

    public static void logError(Context context, String message) {
        Analytics.logError(context, message);
    }
}
