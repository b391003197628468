/*
 * A tone source fed by broadcasts. It wraps a BroadcastToneLogger, registers it on start and
 * unregisters it on stop, both against the application context. Calls to start and stop are meant
 * to pair.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import broadcast.ToneReceiver;

public final class BroadcastToneSource extends ToneSource {

	private final Context appContext;
	private final ToneReceiver toneCallback;

	public BroadcastToneSource(@NonNull Context context,
	                           @NonNull ToneLiveData.TriggerListener callback) {
		super(callback);

		// The same application context is used for both register and unregister. The logger itself
		// receives the context as given.
		appContext = context.getApplicationContext();
		toneCallback = new BroadcastToneLogger(context, callback, this);
	}

	@Override
	public void start() {
		toneCallback.register(appContext);
	}

	@Override
	public void stop() {
		toneCallback.unregister(appContext);
	}

	@Override
	public String getSourceName() {
		return "CUEBroadcastToneSource";
	}
}
