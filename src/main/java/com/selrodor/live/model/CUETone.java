package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A heard trigger, resolved to the service it starts. The id is the service id, 0 for a demo tone,
 * -1 for a tone without a service and -3 for a tone that must never navigate.
 */
public class CUETone implements Parcelable {

    /**
     * Trigger id of the empty tone built when the heard id is empty.
     */
    public static final String EMPTY_TONE = "";

    private static final int NO_SERVICE = -1;
    public static final int IGNORED = -3;

    private final int id;
    private final int type;
    private final String trigger;
    private final long detectionLatency;
    private final long timestamp;
    private final boolean demo;
    private final boolean forced;

    private CUETone(int id, int type, String trigger, long detectionLatency, long timestamp, boolean demo, boolean forced) {
        this.id = id;
        this.type = type;
        this.trigger = trigger;
        this.detectionLatency = detectionLatency;
        this.timestamp = timestamp;
        this.demo = demo;
        this.forced = forced;
    }

    /**
     * A tone that starts nothing (type 0).
     */
    public static CUETone empty(String triggerId) {
        return new CUETone(NO_SERVICE, 0, triggerId, 0L, System.currentTimeMillis(), false, false);
    }

    /**
     * A live trigger (type 5): it only reaches a light show already on screen.
     */
    public static CUETone live(String triggerId) {
        return new CUETone(NO_SERVICE, 5, triggerId, 0L, System.currentTimeMillis(), false, false);
    }

    public static CUETone demo(@NonNull CUETriggerable triggerable, String triggerId, long latency, long timestamp) {
        return new CUETone(0, triggerable.getType(), triggerId, latency, timestamp, true, false);
    }

    public static CUETone fromTrigger(@NonNull CUETriggerable triggerable, String triggerId, long latency, long timestamp) {
        return new CUETone(triggerable.getService().getId(), triggerable.getType(), triggerId, latency, timestamp, false, false);
    }

    /**
     * A tone heard outside the service's show time.
     */
    public static CUETone ignore(@NonNull CUETriggerable triggerable, String triggerId) {
        return new CUETone(IGNORED, triggerable.getType(), triggerId, 0L, System.currentTimeMillis(), false, false);
    }

    /**
     * A service started by a running light show; forced, so a running screen does not swallow it.
     */
    public static CUETone fromLightShow(int serviceId, String trigger, int type) {
        return new CUETone(serviceId, type, trigger, 0L, System.currentTimeMillis(), false, true);
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTrigger() {
        return trigger;
    }

    /**
     * Ms the trigger was heard late.
     */
    public long getDetectionLatency() {
        return detectionLatency;
    }

    /**
     * Epoch ms of receipt.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isDemo() {
        return demo;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(trigger);
        dest.writeLong(detectionLatency);
        dest.writeLong(timestamp);
        dest.writeInt(demo ? 1 : 0);
        dest.writeInt(forced ? 1 : 0);
    }

    public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {
        @Override
        public CUETone createFromParcel(Parcel in) {
            return new CUETone(in.readInt(), in.readInt(), in.readString(), in.readLong(), in.readLong(), in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public CUETone[] newArray(int size) {
            return new CUETone[size];
        }
    };
}
