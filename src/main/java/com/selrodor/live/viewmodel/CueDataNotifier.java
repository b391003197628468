/*
 * A LiveData that emits true each time a local broadcast with the new-data action arrives. The
 * receiver is registered in onActive and removed in onInactive, so broadcasts sent while there are
 * no active observers are missed. Companion.sendCueDataUpdate sends that broadcast.
 */
package com.selrodor.live.viewmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * <p>Signals to listeners that CueData has been updated.</p>
 *
 * While observed, it listens for the update broadcast and sets true on each one.
 */
public final class CueDataNotifier extends LiveData<Boolean> {

    private static final String ACTION_NEW_CUE_DATA = "com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA";

    private final Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is always true, so observers react to each emission, not to its content.
            setValue(true);
        }
    };

    public CueDataNotifier(@NonNull Context context) {
        // Keeps only the application context for registering and unregistering.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onActive() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_NEW_CUE_DATA));
    }

    @Override
    protected void onInactive() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static final class Companion {

        private Companion() {
        }

        public void sendCueDataUpdate(@NonNull Context context) {
            Intent transmitIntent = new Intent();
            // This string must equal ACTION_NEW_CUE_DATA for the filter to match. It is written
            // out separately, so both must change together.
            transmitIntent.setAction("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA");
            LocalBroadcastManager.getInstance(context).sendBroadcast(transmitIntent);
        }
    }

    /**
     * The static instance lets callers write CueDataNotifier.Companion.sendCueDataUpdate(context).
     */
    public static final Companion Companion = new Companion();
}
