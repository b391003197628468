/*
 * The map from topic to listeners is the state that callers and the MQTT client's callbacks share,
 * guarded by this object's lock. subscribe creates the client on first use, then either subscribes
 * the topic at once or starts a connect, after which connectComplete subscribes every key of the
 * map. unsubscribe drops a topic only when its last listener goes, and closes the connection
 * instead when no topic is left. messageArrived copies the listener list under the lock and calls
 * the listeners outside it.
 */
package repository;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.selrodor.live.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscribes listeners to topics of the broker named by the cue_mqtt_broker_url setting (QoS 1,
 * no credentials). The client connects with the first listener and disconnects when the last one
 * leaves; after a lost connection it reconnects and subscribes every topic again. Listeners are
 * called on the client's thread with the payload as UTF-8 text.
 */
public final class MqttSubscriber implements MqttCallbackExtended {

    private static final String TAG = "CUEMqttSubscriber";
    private static final int QOS = 1;

    private final String brokerUrl;
    /**
     * A topic is a key only while its list is non-empty, because unsubscribe removes the key with
     * its last listener; the key set is therefore the set of topics to subscribe on connect.
     */
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private MqttAsyncClient client;

    public MqttSubscriber(Context context) {
        brokerUrl = context.getString(R.string.cue_mqtt_broker_url);
    }

    public synchronized void subscribe(String topic, Listener listener) {
        List<Listener> topicListeners = listeners.get(topic);
        if (topicListeners == null) {
            topicListeners = new ArrayList<>();
            listeners.put(topic, topicListeners);
        }
        // A listener added twice to one topic is stored twice and needs two unsubscribe calls
        // before the topic is dropped.
        topicListeners.add(listener);

        try {
            if (client == null) {
                client = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), new MemoryPersistence());
                client.setCallback(this);
            }
            if (client.isConnected()) {
                client.subscribe(topic, QOS);
            } else {
                // Every topic is subscribed once the connection is complete.
                connect();
            }
        } catch (MqttException e) {
            Log.w(TAG, "Fail to subscribe to " + topic + " on " + brokerUrl, e);
        }
    }

    public synchronized void unsubscribe(String topic, Listener listener) {
        List<Listener> topicListeners = listeners.get(topic);
        // remove returns false for a listener never added to the topic, so an unknown pair returns
        // without touching the client.
        if (topicListeners == null || !topicListeners.remove(listener)) {
            return;
        }
        if (!topicListeners.isEmpty()) {
            return;
        }
        listeners.remove(topic);
        // While disconnected nothing is sent; connectComplete subscribes only the topics still in
        // the map, so the removed one is left out.
        if (!client.isConnected()) {
            return;
        }

        try {
            if (listeners.isEmpty()) {
                // With no topic left, the whole connection is closed rather than the last topic
                // being unsubscribed first.
                disconnect();
            } else {
                client.unsubscribe(topic);
            }
        } catch (MqttException e) {
            Log.w(TAG, "Fail to unsubscribe from " + topic, e);
        }
    }

    private void connect() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        // After connectionLost the client reconnects on its own, and with a clean session the
        // broker keeps no subscriptions, which is why connectComplete subscribes every topic
        // again.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        client.connect(options);
    }

    /**
     * A listener that came while disconnecting connects again once the disconnect is done.
     */
    private void disconnect() throws MqttException {
        client.disconnect(null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // This callback runs on the client's thread, so it takes this object's lock before
                // reading the map that subscribe and unsubscribe change.
                synchronized (MqttSubscriber.this) {
                    if (listeners.isEmpty()) {
                        return;
                    }
                    try {
                        connect();
                    } catch (MqttException e) {
                        Log.w(TAG, "Fail to connect to " + brokerUrl, e);
                    }
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.w(TAG, "Fail to disconnect from " + brokerUrl, exception);
            }
        });
    }

    /**
     * Also called after an automatic reconnect, which starts a clean session.
     */
    @Override
    public synchronized void connectComplete(boolean reconnect, String serverURI) {
        try {
            // Every listener left while connecting.
            if (listeners.isEmpty()) {
                disconnect();
                return;
            }
            // Subscribing every key, not only new ones, covers both a first connect with several
            // waiting topics and a reconnect after which the broker holds none.
            for (String topic : listeners.keySet()) {
                client.subscribe(topic, QOS);
            }
        } catch (MqttException e) {
            Log.w(TAG, "Fail to subscribe on " + serverURI, e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only logged, because reconnecting is left to the automatic reconnect option set in
        // connect, which leads back to connectComplete.
        Log.w(TAG, "Connection lost to " + brokerUrl, cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        List<Listener> topicListeners;
        synchronized (this) {
            List<Listener> current = listeners.get(topic);
            if (current == null) {
                return;
            }
            // The copy lets listeners run without the lock, and a listener that calls subscribe or
            // unsubscribe does not change the list being iterated.
            topicListeners = new ArrayList<>(current);
        }
        String data = new String(message.getPayload(), StandardCharsets.UTF_8);
        for (Listener listener : topicListeners) {
            listener.onMessageReceived(topic, data);
        }
    }

    /**
     * No message is published here, so delivery completions need no handling.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public interface Listener {
        void onMessageReceived(@NonNull String topic, @NonNull String data);
    }
}
