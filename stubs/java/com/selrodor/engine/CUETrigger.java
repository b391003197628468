/*
 * Stand-in for the proprietary tone engine SDK (com.selrodor.engine), which no registry serves.
 * The real engine is a device: the microphone plus the signal processing that hears trigger tones.
 */
package com.selrodor.engine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One heard trigger, read from the JSON the engine hands to its receiver callback:
 * <pre>
 * {"mode": 0, "rawIndices": "12", "latency": 35.5}
 * </pre>
 * <ul>
 *   <li>"mode": int, 2 marks a live tone, any other value an ordinary trigger;</li>
 *   <li>"rawIndices": the trigger id, a string such as "12" (a number is read as its text);</li>
 *   <li>"latency": ms the trigger was heard late, a number (absent = 0).</li>
 * </ul>
 */
public final class CUETrigger {

    private final int mode;
    private final String rawIndices;
    private final double latency;

    private CUETrigger(int mode, String rawIndices, double latency) {
        this.mode = mode;
        this.rawIndices = rawIndices;
        this.latency = latency;
    }

    public static CUETrigger parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new CUETrigger(object.optInt("mode", 0),
                    object.getString("rawIndices"),
                    object.optDouble("latency", 0));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a trigger: " + json, e);
        }
    }

    public int getMode() {
        return mode;
    }

    public String getRawIndices() {
        return rawIndices;
    }

    public double getLatency() {
        return latency;
    }
}
