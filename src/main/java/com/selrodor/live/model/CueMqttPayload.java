package com.selrodor.live.model;

/**
 * An MQTT trigger message: the trigger fires at timestamp + delay on the NTP clock.
 */
public class CueMqttPayload {

    private String trigger;

    /**
     * Epoch ms on the NTP clock.
     */
    private long timestamp;

    /**
     * Ms added to the timestamp.
     */
    private long delay;

    public String getTrigger() {
        return trigger;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDelay() {
        return delay;
    }
}
