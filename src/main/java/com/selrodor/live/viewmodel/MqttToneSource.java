/*
 * Receives trigger payloads on an MQTT topic and reports each one to the listener it shares with
 * the other tone sources. CUEData updates decide whether it is enabled and whether it runs dry.
 * Enabling subscribes at once if it is not already started, and start/stop subscribe and
 * unsubscribe the topic. Each message is parsed from JSON and logged to analytics. Unless running
 * dry, it is then scheduled on a Handler for the moment it is due by the synced clock, or
 * dispatched at once with the overdue time as latency.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import analytics.AnalyticsEvent;
import analytics.Analytics;
import app.resource.repository.DefaultConfig;
import repository.MqttSubscriber;
import time.TrueTimeClock;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CueMqttPayload;
import com.google.gson.Gson;

public final class MqttToneSource extends ToneSource implements MqttSubscriber.Listener {

    private static final boolean DEBUG = false;

    /**
     * The application context is kept, not the one passed in, so this source holds no reference to
     * a shorter-lived context.
     */
    private final Context context;
    private final String baseTopic;
    private final Gson gson;
    private final MqttSubscriber mqttClient;
    private final Handler handler;
    private boolean enabled;
    private boolean started;
    private boolean dryRun;

    public MqttToneSource(Context context, ToneLiveData.TriggerListener callback) {
        super(callback);
        this.context = context.getApplicationContext();
        // The same topic string is used for subscribe and unsubscribe, so both calls refer to one
        // subscription.
        baseTopic = "live/" + DefaultConfig.INSTANCE.getTopicRoot();
        gson = new Gson();
        mqttClient = new MqttSubscriber(context);
        // Bound to the Looper of the thread that constructs this source, so delayed triggers run
        // on that thread.
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(@NonNull String topic, @NonNull String data) {
        if (DEBUG) {
            Log.d("CUEMqttToneSource", "payload topic=" + topic + " data=" + data);
        }
        // Empty payloads are dropped before parsing.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        CueMqttPayload payload = gson.fromJson(data, CueMqttPayload.class);
        // Logged even in dry-run mode, keyed by wall-clock time joined to the trigger.
        Analytics.logEvent(context, new AnalyticsEvent.EventBuilder("event_mqtt_triggerHeard").put("timestampTrigger", System.currentTimeMillis() + "-" + payload.getTrigger()).build());

        if (DEBUG) {
            Log.i("CUEMqttToneSource", "isDryRun=" + dryRun);
        }

        // In dry-run mode a payload is only parsed and logged; no trigger reaches the listener.
        if (!dryRun) {
            long trueTime = TrueTimeClock.INSTANCE.getTrueTimeMillis();
            long systemClockTime = System.currentTimeMillis();

            if (DEBUG) {
                Log.d("CUEMqttToneSource", "now system=" + systemClockTime + " truetime=" + trueTime + " diff=" + (systemClockTime - trueTime));
            }

            if (DEBUG) Log.d("CUEMqttToneSource", "timestamp=" + payload.getTimestamp() + " delay=" + payload.getDelay());

            if (DEBUG) Log.d("CUEMqttToneSource", "timestamp - now = " + (payload.getTimestamp() - trueTime));

            // Time left until the trigger is due, measured against the synced clock
            final long timeout = (payload.getTimestamp() - trueTime) + payload.getDelay();

            if (DEBUG) {
                Log.d("CUEMqttToneSource", "trigger timeout=" + timeout);
            }

            // Example: timestamp 10000, true time 9500 and delay 200 give a timeout of 700, so
            // dispatch is posted 700 ms later. Timestamp 9000 with the same clock and delay gives
            // -300, so the trigger fires now with latency 300. A timeout of exactly 0 takes the
            // immediate branch with latency 0.
            if (timeout > 0L) {
                handler.postDelayed(() -> dispatchTrigger(payload), timeout);
            } else {
                getCallback().onTriggerHeard(0, payload.getTrigger(), -timeout, this);
            }
        }
    }

    @Override
    public void onCueDataUpdated(@NonNull CUEData cueData) {
        super.onCueDataUpdated(cueData);
        // Either flag enables the source, so dry-run still subscribes.
        enabled = cueData.getUsesMqtt() || cueData.getUsesMqttDryRun();
        dryRun = cueData.getUsesMqttDryRun();
        if (DEBUG) {
            Log.i("CUEMqttToneSource", "MQTT is enabled=" + enabled + " isStarted=" + started);
        }
        // The started check keeps repeated data updates from subscribing again. An update that
        // disables MQTT does not unsubscribe here; that only happens in stop().
        if (enabled && !started) {
            start();
        }
    }

    @Override
    public void start() {
        // Calls to start() before any data has enabled MQTT do nothing, and started stays false.
        if (!enabled) {
            return;
        }

        started = true;

        mqttClient.subscribe(baseTopic, this);
    }

    @Override
    public void stop() {
        // Unsubscribes whatever the enabled flag says. Clearing started lets a later data update
        // or start() subscribe again.
        mqttClient.unsubscribe(baseTopic, this);
        started = false;
    }

    @NonNull
    @Override
    public String getSourceName() {
        return "CUEMqttToneSource";
    }

    /**
     * Posted triggers report latency 0 because they run at their due time.
     */
    private void dispatchTrigger(@NonNull CueMqttPayload payload) {
        getCallback().onTriggerHeard(0, payload.getTrigger(), 0L, this);
    }

}
