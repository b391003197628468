/*
 * Stand-in for the proprietary tone engine SDK (com.selrodor.engine), which no registry serves.
 * The real engine is a device: the microphone plus the signal processing that hears trigger tones.
 * This one hears nothing by itself: it is ready after a set-up with a non-empty key, keeps a
 * listening flag, and keeps the receiver callback, which is where heard triggers would go.
 */
package com.selrodor.engine;

import android.content.Context;
import android.text.TextUtils;

public final class CUEEngine {

    private static final CUEEngine INSTANCE = new CUEEngine();

    private boolean ready;
    private boolean listening;
    private String apiKey;
    private CUEReceiverCallbackInterface receiverCallback;

    private CUEEngine() {
    }

    public static CUEEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void setupWithAPIKey(Context context, String apiKey) {
        this.apiKey = apiKey;
        ready = !TextUtils.isEmpty(apiKey);
    }

    /**
     * The key of the last set-up.
     */
    public synchronized String getApiKey() {
        return apiKey;
    }

    public synchronized boolean isListening() {
        return listening;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void startListening() {
        listening = ready;
    }

    public synchronized void stopListening() {
        listening = false;
    }

    /**
     * The engine must be set up again before it listens.
     */
    public synchronized void release() {
        listening = false;
        ready = false;
    }

    /**
     * Null clears the callback.
     */
    public synchronized void setReceiverCallback(CUEReceiverCallbackInterface callback) {
        receiverCallback = callback;
    }

    /**
     * The callback heard triggers go to; tests hand it trigger JSON as the microphone would.
     */
    public synchronized CUEReceiverCallbackInterface getReceiverCallback() {
        return receiverCallback;
    }
}
