/*
 * Carries an event's name and parameter bundle to Analytics.logEvent, which hands both to the
 * reporter once one is set. The builder fills one bundle key by key, and build() wraps it.
 */
package analytics;

import android.os.Bundle;

/**
 * A named event with string parameters, built with {@link EventBuilder}.
 */
public final class AnalyticsEvent {

    private final String name;
    private final Bundle params;

    private AnalyticsEvent(String name, Bundle params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Bundle getParams() {
        return params;
    }

    public static final class EventBuilder {

        private final String name;
        /**
         * build() passes this same bundle rather than a copy, so a put() after build() also shows
         * in events already built.
         */
        private final Bundle params = new Bundle();

        public EventBuilder(String name) {
            this.name = name;
        }

        public EventBuilder put(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(name, params);
        }
    }
}
