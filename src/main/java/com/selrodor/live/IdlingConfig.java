package com.selrodor.live;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * When enabled (by tests, before the activity is created), CUEActivity exposes a data idling
 * resource.
 */
@Keep
public final class IdlingConfig {

    public static final AtomicBoolean enabled = new AtomicBoolean(false);

    private IdlingConfig() {
    }
}
