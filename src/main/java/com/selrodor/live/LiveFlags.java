package com.selrodor.live;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * When enabled (test mode), the light show screen runs without its decorative animations.
 */
@Keep
public final class LiveFlags {

    public static final AtomicBoolean enabled = new AtomicBoolean(false);

    private LiveFlags() {
    }
}
