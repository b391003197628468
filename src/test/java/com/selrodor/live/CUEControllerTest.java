/*
 * Checks the host-app path through CUEController against the shared CUEEngine singleton and a mock
 * server. Listening is refused until RECORD_AUDIO is granted, then starts the engine with the host
 * key and stops it again. The theme fetch must request the host key's data route, and its
 * callback's broadcast must bring the demo key from that data into the activity's
 * CUEDataViewModel.
 */
package com.selrodor.live;

import android.Manifest;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CueDataNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The public API a host app uses. */
@RunWith(RobolectricTestRunner.class)
public class CUEControllerTest {

    private static final String HOST_KEY = "wg-host-0002";

    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void hostAppListensSwitchesToDemoAndFetchesTheTheme() throws Exception {
        // The host's key serves data with a demo key of its own.
        String data = AppHarness.sample()
                .replace("\"wg-demo-0001\"", "\"wg-demo-0002\"");
        // Registered before harness.start() so every request for this key gets the edited data,
        // whenever it is made.
        harness.routes.put("/data/" + HOST_KEY, r -> new MockResponse().setBody(data));
        CUEActivity activity = harness.start();
        // No-op callbacks, since the test grants the permission itself.
        CUEPermissionController permissions = new CUEPermissionController() {
            @Override
            public void onPermissionsAccepted() {
            }

            @Override
            public void requestPermissions(String[] permissions) {
            }
        };
        CUEController controller = new CUEController(activity, permissions, HOST_KEY);
        CUEEngine engine = CUEEngine.getInstance();
        // Without RECORD_AUDIO, startListening must return false and leave the engine off.
        assertFalse(controller.startListening());
        assertFalse(engine.isListening());

        AppHarness.grant(Manifest.permission.RECORD_AUDIO);
        assertTrue(controller.startListening());
        assertTrue(engine.isListening());
        assertEquals(HOST_KEY, engine.getApiKey());
        controller.stopListening();
        assertFalse(engine.isListening());
        assertFalse(controller.isListening());

        // As CUELiveApp does: fetch the theme, then tell the screens the data is new.
        AtomicReference<String> fetched = new AtomicReference<>();
        // Requests are counted first, so the check below looks only at those made by this fetch.
        int before = harness.requests.size();
        CUEController.fetchCueTheme(activity, HOST_KEY, key -> {
            fetched.set(key);
            CueDataNotifier.Companion.sendCueDataUpdate(activity);
        });
        assertTrue(AppHarness.waitFor(() -> HOST_KEY.equals(fetched.get()), 5000));
        assertTrue(harness.requests.subList(before, harness.requests.size()).stream().anyMatch(r -> r.getPath().equals("/data/" + HOST_KEY)));

        LiveData<CUEData> cueData = new ViewModelProvider(activity).get(CUEDataViewModel.class).getCueData();
        // "wg-demo-0002" exists only in the edited data, so seeing it proves the broadcast
        // refreshed the view model.
        assertTrue(AppHarness.waitFor(() -> "wg-demo-0002".equals(cueData.getValue().getDemoApiKey()), 5000));
        // Stopped stays stopped: neither the data delivery nor a mode switch starts the engine.
        assertFalse(engine.isListening());
        // Demo mode swaps the engine's key to the data's demo key but must not restart listening.
        controller.setMode(CUEController.MODE_DEMO);
        assertEquals("wg-demo-0002", engine.getApiKey());
        assertFalse(engine.isListening());
    }
}
