package com.selrodor.live;

import androidx.annotation.Keep;

/**
 * Holds the CUEController: its mode (CUEController.MODE_DEFAULT or MODE_DEMO) and tone listening.
 */
@Keep
public interface CUEControllerHolder {

    void setMode(int mode);

    void startToneListening();

    void stopToneListening();
}
