package app.cue.repository;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4: the client data document is fetched, parsed, cached and shown. */
@RunWith(RobolectricTestRunner.class)
public class ClientDataTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void firstStartFetchesCachesAndShowsTheData() {
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.cue_navigation_view)).getMenu();
        assertTrue(AppHarness.waitFor(() -> "Live show".contentEquals(menu.getItem(0).getTitle()), 5000));
        assertEquals("About", menu.getItem(3).getTitle().toString());
        assertTrue(harness.requests.stream().anyMatch(r -> r.getPath().equals("/data/" + AppHarness.KEY)));
    }
}
