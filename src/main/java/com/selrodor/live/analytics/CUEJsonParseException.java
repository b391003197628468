/*
 * Wraps a JSON parsing failure in a message that carries the cause's message and the JSON text,
 * keeping the cause attached.
 */
package com.selrodor.live.analytics;

import androidx.annotation.NonNull;

/**
 * JSON parse exception
 */
public final class CUEJsonParseException extends Exception {
    public CUEJsonParseException(@NonNull String jsonObjectString, @NonNull Throwable throwable) {
        super("JSON parse exception: " + throwable.getMessage()
                    + "\nJSON object: " + jsonObjectString, throwable);
    }
}
