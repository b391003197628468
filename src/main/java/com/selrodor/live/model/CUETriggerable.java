package com.selrodor.live.model;

import androidx.annotation.NonNull;

/**
 * A service a trigger can start.
 */
public interface CUETriggerable {

    @NonNull
    CUEService getService();

    /**
     * 1 UPN, 2 light show, 3 selfie cam, 4 trivia.
     */
    int getType();
}
