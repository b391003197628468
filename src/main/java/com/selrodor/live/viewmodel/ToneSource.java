/*
 * Base for trigger sources. It holds the listener given at construction, which subclasses report
 * triggers to, and declares start, stop and a name, with an empty default for data updates.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEData;

public abstract class ToneSource {

    private final ToneLiveData.TriggerListener callback;

    public ToneSource(@NonNull ToneLiveData.TriggerListener callback) {
        this.callback = callback;
    }

    public final ToneLiveData.TriggerListener getCallback() {
        return callback;
    }

    public void onCueDataUpdated(@NonNull CUEData cueData) {}

    public abstract void start();

    public abstract void stop();

    public abstract String getSourceName();

}
