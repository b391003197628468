package com.selrodor.live.model;

import java.util.Map;

/**
 * What every service has: its id, when it was last changed, the triggers that start it and the
 * time window in which it may run.
 */
public class CUEService {

    private int id;

    /**
     * Epoch ms of the last change.
     */
    private long modifiedDate;

    /**
     * Trigger id to the ms offset at which that trigger sounds after the service's start.
     */
    private Map<String, Long> triggers;

    /**
     * Epoch ms of the show window; 0 leaves that side open.
     */
    private long startTime;
    private long endTime;

    public int getId() {
        return id;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public Map<String, Long> getTriggers() {
        return triggers;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
