package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * <p>Signals to listeners that CueData has been updated.</p>
 *
 */
public final class CueDataNotifier extends LiveData<Boolean> {

    /**
     * Private constructor: the static Companion field is the single instance.
     */
    public static final class Companion {

        private Companion() {
        }

        public void sendCueDataUpdate(@NonNull Context context) {
            Intent transmitIntent = new Intent();
            // Receivers must filter on this exact action string.
            transmitIntent.setAction("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA");
            LocalBroadcastManager.getInstance(context).sendBroadcast(transmitIntent);
        }
    }

    public static final Companion Companion = new Companion();
}
