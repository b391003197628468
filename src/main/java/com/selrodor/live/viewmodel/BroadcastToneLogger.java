/*
 * Handles tones delivered through ToneReceiver. It logs an analytics event whose value is the
 * current time in milliseconds, a dash, and the tone, then forwards the tone to the listener.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import broadcast.ToneReceiver;

/**
 * Reports broadcast tones to analytics and passes them on to the callback.
 */
public final class BroadcastToneLogger extends ToneReceiver {
	final Context context;
	final BroadcastToneSource source;
	final ToneLiveData.TriggerListener callback;

	BroadcastToneLogger(@NonNull Context context,
	                    @NonNull ToneLiveData.TriggerListener callback,
	                    @NonNull BroadcastToneSource source) {
		super();

		this.context = context;
		this.callback = callback;
		this.source = source;
	}

	@Override
	protected void onToneReceived(@NonNull String tone) {
		Analytics.logEvent(context,
				new AnalyticsEvent.EventBuilder("event_bleTrigger")
				.put("timestampTrigger", System.currentTimeMillis() + "-" + tone)
				.build());

		// Mode and latency are fixed at 0; only the tone string comes from the receiver. The
		// owning source is passed so the listener knows which source heard it.
		callback.onTriggerHeard(0, tone, 0L, source);
	}
}
