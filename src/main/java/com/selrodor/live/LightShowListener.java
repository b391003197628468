package com.selrodor.live;

import androidx.annotation.Keep;

import com.selrodor.live.model.CUETone;

/**
 * Implemented by a host activity that wants to follow light shows.
 */
@Keep
public interface LightShowListener {

    void onLightShowStarted(CUETone tone);

    void onLightShowEnded();

    void onLightShowCanceled(boolean completion);
}
