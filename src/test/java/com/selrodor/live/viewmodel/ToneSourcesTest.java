/*
 * Tones reach the app here through four routes: the launch intent's extra, the engine's receiver
 * callback, a ToneReceiver broadcast and an MQTT message. Each test runs an in-memory Moquette
 * broker on localhost:1883 that records which client ids are subscribed. A publish therefore waits
 * until the app is listening. serveData edits the sample client data and serves it for the data
 * request, so it runs before the harness starts the activity. The tests then check the routing
 * rules: unknown and ended triggers, the UPN cooldown, demo triggers, screens that swallow tones,
 * forced services and MQTT dry run.
 */
package com.selrodor.live.viewmodel;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.engine.CUEEngine;
import com.selrodor.lightshow.SplashActivity;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEFragment;
import com.selrodor.live.R;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.fragments.CUEUpnFragment;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import broadcast.ToneReceiver;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import okhttp3.mockwebserver.MockResponse;

import static com.selrodor.live.AppHarness.settle;
import static com.selrodor.live.AppHarness.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tones from the engine, a broadcast, MQTT and the launching intent; the routing rules. */
@RunWith(RobolectricTestRunner.class)
public class ToneSourcesTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    /**
     * JUnit makes a new instance for each test, so every test gets its own broker.
     */
    private final Server broker = new Server();
    /**
     * A concurrent set, because the broker's interceptor callbacks write it while the test's
     * polling reads it.
     */
    private final Set<String> subscribers = ConcurrentHashMap.newKeySet();

    @Before
    public void startBroker() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "localhost");
        config.setProperty("port", "1883");
        // With persistence off and anonymous access on, clients connect without credentials and
        // nothing carries over between tests.
        config.setProperty("persistence_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscribers";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                // Only clients that subscribe are added, so the test's own publishing client never
                // enters the set, and removing it on disconnect does nothing.
                subscribers.add(msg.getClientID());
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                subscribers.remove(msg.getClientID());
            }
        }));
    }

    @After
    public void stopBroker() {
        // Stopping the broker frees port 1883 for the next test's broker.
        broker.stopServer();
    }

    @Test
    public void aToneFromEachSourceOpensTheScreenOfItsService() throws Exception {
        // Show 102 with colours in place of the services it starts itself.
        serveData(data -> {
            // The third light show's flashes at indexes 1 and 2 (i = 1, 2) are overwritten with
            // type 7 and a white colour.
            JsonArray flashes = data.getAsJsonObject("services").getAsJsonArray("lightShows").get(2).getAsJsonObject().getAsJsonArray("flashes");
            for (int i = 1; i < 3; i++) {
                flashes.get(i).getAsJsonObject().addProperty("type", 7);
                flashes.get(i).getAsJsonObject().addProperty("color", "#FFFFFF");
            }
        });
        AppHarness.skipOnboarding();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's next started intent is the one it would launch; adding trigger "51"
        // as an extra simulates a launch that carries a tone.
        Intent intent = shadowOf(splash).getNextStartedActivity().putExtra(CUEFragment.ARG_CUE_TRIGGER, "51");
        CUEActivity activity = harness.start(intent);
        assertTrue(waitFor(() -> harness.screen() instanceof CUESelfieCamFragment, 5000));
        back(activity);
        // Once only: the data reloaded by a restart does not open it again.
        harness.controller.pause().stop().start().resume();
        // A fixed pause, because the screen must stay unchanged and a wait would pass at once.
        settle(1000);
        assertTrue(harness.screen() instanceof CUELightShowFragment);

        // Trigger 71 with 20 ms of latency, heard through the engine route.
        CUEEngine.getInstance().getReceiverCallback().run("{\"mode\":0,\"rawIndices\":\"71\",\"latency\":20}");
        assertTrue(waitFor(() -> harness.screen() instanceof CUEUpnFragment, 10000));

        broadcast("43");
        // Trigger 43 starts a light show; the test waits for it to run and then for it to end.
        assertTrue(waitFor(this::running, 10000));
        assertTrue(waitFor(() -> !running(), 10000));

        publish("61", 0);
        assertTrue(waitFor(() -> harness.screen() instanceof CUETriviaInstructionsFragment, 10000));
        back(activity);
        // With delay 3000 the message is acted on about 3 s after its timestamp. After 1 s the
        // light show is still shown, and the selfie cam appears within the next 4 s.
        publish("52", 3000);
        settle(1000);
        assertTrue(harness.screen() instanceof CUELightShowFragment);
        assertTrue(waitFor(() -> harness.screen() instanceof CUESelfieCamFragment, 4000));
    }

    @Test
    public void triggersResolveByTheRules() {
        serveData(data -> {
            JsonObject services = data.getAsJsonObject("services");
            // The first UPN gets a 3000 ms cooldown, and service 102 gets endTime 1000 so it has
            // ended; "52" becomes the selfie-cam demo trigger.
            services.getAsJsonArray("upns").get(0).getAsJsonObject().getAsJsonObject("upn").addProperty("cooldown", 3000);
            services.getAsJsonArray("lightShows").get(2).getAsJsonObject().getAsJsonObject("service").addProperty("endTime", 1000);
            data.addProperty("demoTriggerSelfieCam", "52");
        });
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        // Unknown, and outside its show time (service 102 has ended): nothing opens or runs.
        broadcast("99");
        broadcast("43");
        settle(500);
        assertTrue(harness.screen() instanceof CUELightShowFragment && !running());

        broadcast("71");
        assertTrue(waitFor(() -> harness.screen() instanceof CUEUpnFragment, 10000));
        back(activity);
        // This second 71 falls inside the 3000 ms cooldown, so the screen stays closed.
        broadcast("71");
        settle(500);
        assertTrue(harness.screen() instanceof CUELightShowFragment);
        // The 3 s pause, plus the earlier 300, 100 and 500 ms, puts the next 71 more than 3000 ms
        // after the first one, so it opens again.
        settle(3000);
        broadcast("71");
        assertTrue(waitFor(() -> harness.screen() instanceof CUEUpnFragment, 10000));

        // The data's selfie-cam demo trigger is a demo tone: the demo list starts its flow.
        CUEFragment main = (CUEFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment);
        // Switching the main fragment to the demo list makes "52" act as a demo tone inside that
        // list's flow.
        main.switchFragment(CUEDemoListFragment.newInstance());
        settle(500);
        broadcast("52");
        assertTrue(waitFor(() -> harness.screen() instanceof CUEDemoListFragment && harness.screen()
                .getChildFragmentManager().findFragmentById(R.id.cue_demo_flow) instanceof CUESelfieCamFragment, 10000));
    }

    @Test
    public void aRunningScreenSwallowsTonesUnlessForcedAndMqttDryRunOnlyLogs() throws Exception {
        serveData(data -> data.addProperty("usesMqttDryRun", true));
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        publish("61", 0);
        // With dry run on, the MQTT tone is heard and logged but opens nothing.
        assertTrue(waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("event_mqtt_triggerHeard")), 10000));
        settle(500);
        assertTrue(harness.screen() instanceof CUELightShowFragment);

        broadcast("61");
        assertTrue(waitFor(() -> harness.screen() instanceof CUETriviaInstructionsFragment, 10000));
        // Trigger 41 arrives while trivia instructions are showing and is swallowed.
        broadcast("41");
        settle(500);
        assertTrue(harness.screen() instanceof CUETriviaInstructionsFragment);
        // A service started from a light show is forced.
        new ViewModelProvider(activity).get(CUEToneViewModel.class).processToneFromLightShow(501);
        assertTrue(waitFor(() -> harness.screen() instanceof CUEUpnFragment, 10000));
    }

    /**
     * A screen counts as running only when it is a light show and reports isRunning.
     */
    private boolean running() {
        Fragment screen = harness.screen();
        return screen instanceof CUELightShowFragment && ((CUELightShowFragment) screen).isRunning();
    }

    private static void back(Activity activity) {
        // The 300 ms pause lets the back navigation's fragment change finish before the next
        // check.
        activity.onBackPressed();
        settle(300);
    }

    private static void broadcast(String tone) {
        // An app-wide broadcast with the tone as an extra; the 100 ms pause gives Robolectric time
        // to deliver it.
        AppHarness.app().sendBroadcast(new Intent(ToneReceiver.ACTION_TONE).putExtra(ToneReceiver.EXTRA_TONE, tone));
        settle(100);
    }

    /** Publishes a trigger due delayMs from now on the app's topic, once the app has subscribed. */
    private void publish(String trigger, long delayMs) throws Exception {
        // A message that is not retained reaches only current subscribers, so publishing before
        // the app subscribes would lose it.
        assertTrue(waitFor(() -> !subscribers.isEmpty(), 5000));
        String topic = "live/" + AppHarness.app().getString(R.string.cue_mqtt_topic_root);
        // For example trigger "52" with delay 3000 gives {"trigger":"52","timestamp":<now
        // ms>,"delay":3000}.
        String payload = "{\"trigger\":\"" + trigger + "\",\"timestamp\":" + System.currentTimeMillis() + ",\"delay\":" + delayMs + "}";
        // A generated client id keeps this short-lived publisher from clashing with the app's own
        // session.
        MqttClient client = new MqttClient(AppHarness.app().getString(R.string.cue_mqtt_broker_url),
                MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // QoS 1 and retained false; the client disconnects and closes right after, so each publish
        // uses a fresh connection.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    private void serveData(Consumer<JsonObject> change) {
        try {
            // Any parse or edit failure is rethrown unchecked, so callers and the lambda need no
            // throws clause.
            JsonObject data = JsonParser.parseString(AppHarness.sample()).getAsJsonObject();
            change.accept(data);
            String body = data.toString();
            harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
