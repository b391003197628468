/*
 * A tone source fed by the audio engine. start sets this object as the engine singleton's receiver
 * callback, and stop sets it to null. The engine calls run with a JSON string for each trigger.
 * run parses it, logs an analytics event for every mode except 2, and forwards the mode, raw
 * indices and latency to the listener.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrodor.engine.CUEEngine;
import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.engine.CUETrigger;

import analytics.Analytics;
import analytics.AnalyticsEvent;

/**
 * Processes tones heard by the audio engine.
 */
public final class CueEngineToneSource extends ToneSource
		implements CUEReceiverCallbackInterface {

	private final Context context;

	public CueEngineToneSource(@NonNull Context context,
	                           @NonNull ToneLiveData.TriggerListener callback) {
		super(callback);

		this.context = context;
	}

	@Override
	public void run(String symbolsJson) {
		// The parsed trigger supplies the mode, the tone as its raw indices and the latency.
		CUETrigger trigger = CUETrigger.parse(symbolsJson);
		int mode = trigger.getMode();
		String tone = trigger.getRawIndices();

		// Triggers in mode 2 are not reported to analytics
		if (2 != mode) {
			Analytics.logEvent(context,
					new AnalyticsEvent.EventBuilder("event_triggerHeard")
							.put("timestampTrigger", System.currentTimeMillis() + "-" + tone)
							.build());
		}

		// Latency is widened to long, and this source is passed so the listener can tell sources
		// apart.
		getCallback().onTriggerHeard(mode, tone, (long) trigger.getLatency(), this);
	}

	@Override
	public void start() {
		CUEEngine.getInstance().setReceiverCallback(this);
	}

	@Override
	public void stop() {
		// Clearing to null removes whatever receiver callback the engine holds at that moment.
		CUEEngine.getInstance().setReceiverCallback(null);
	}

	@Override
	public String getSourceName() {
		return "CUEEngineToneSource";
	}
}
