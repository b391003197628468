package app.cue.repository;

import android.graphics.drawable.ColorDrawable;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The client data document is fetched, parsed, cached and shown. */
@RunWith(RobolectricTestRunner.class)
public class ClientDataTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    /** The sample document with another first menu text. */
    public static String documentWithMenu(String first) throws Exception {
        JSONObject json = new JSONObject(AppHarness.sample());
        json.getJSONArray("menuTexts").put(0, first);
        return json.toString();
    }

    static Menu menu(CUEActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.cue_navigation_view)).getMenu();
    }

    @Test
    public void firstStartFetchesCachesAndShowsTheData() throws Exception {
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        Menu menu = menu(activity);
        assertTrue(AppHarness.waitFor(() -> "Live show".contentEquals(menu.getItem(0).getTitle()), 5000));
        assertEquals("About", menu.getItem(3).getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.cue_navigation_view);
        ColorDrawable header = (ColorDrawable) nav.getHeaderView(0).findViewById(R.id.cue_navigation_header).getBackground();
        assertEquals(-1553881, header.getColor());
        assertTrue(harness.requests.stream().anyMatch(r -> r.getPath().equals("/data/" + AppHarness.KEY)));
        assertEquals(AppHarness.sample(), new CueDataCache(AppHarness.app()).cachedUrl());
    }

    @Test
    public void serverDownShowsTheCachedData() throws Exception {
        new CueDataCache(AppHarness.app()).save(documentWithMenu("Cached show"));
        harness.server.shutdown();
        AppHarness.skipOnboarding();
        Menu menu = menu(harness.start());
        assertTrue(AppHarness.waitFor(() -> "Cached show".contentEquals(menu.getItem(0).getTitle()), 5000));
    }

    @Test
    public void documentThatDoesNotParseIsNotCached() throws Exception {
        String cached = documentWithMenu("Cached show");
        new CueDataCache(AppHarness.app()).save(cached);
        String broken = AppHarness.sample().replace("\"menuTexts\": [", "\"menuTexts\": {");
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(broken));
        AppHarness.skipOnboarding();
        Menu menu = menu(harness.start());
        assertTrue(AppHarness.waitFor(() -> "Cached show".contentEquals(menu.getItem(0).getTitle()), 5000));
        assertTrue(harness.requests.stream().anyMatch(r -> r.getPath().equals("/data/" + AppHarness.KEY)));
        assertEquals(cached, new CueDataCache(AppHarness.app()).cachedUrl());
    }
}
