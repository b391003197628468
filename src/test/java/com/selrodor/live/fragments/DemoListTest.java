/*
 * Robolectric tests of the demo list. Picking the drawer's demo item switches the engine to a demo
 * key. Each of the three rows plays its flow in the list's child fragment manager under the tag
 * cue-demo. Back empties that manager and restores the toolbar and listening, and picking live
 * afterwards switches the key back. The other two tests edit the sample data: one names a selfie
 * cam demo trigger that, once heard, opens that demo; the other removes all demo triggers and the
 * track, yet the trivia row still starts its flow.
 */
package com.selrodor.live.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.engine.CUEEngine;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.selrodor.live.AppHarness.waitFor;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The demo list plays each demo inside its flow, in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class DemoListTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    /** Picks a drawer item; the drawer's close animation (drawn frames) is finished at once. */
    private static void pick(CUEActivity activity, int navId) {
        DrawerLayout drawer = activity.findViewById(R.id.cue_drawer_layout);
        // Passing false skips the open and close animations, unlike DrawerTest.pick, so no frames
        // need pumping.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.cue_navigation_view)).getMenu().performIdentifierAction(navId, 0);
        drawer.closeDrawer(GravityCompat.START, false);
    }

    @Test
    public void eachDemoPlaysInTheListAndBackReturnsToIt() {
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        CUEEngine engine = CUEEngine.getInstance();
        pick(activity, R.id.nav_demo);
        assertTrue(waitFor(() -> harness.screen() instanceof CUEDemoListFragment, 5000));
        CUEDemoListFragment list = (CUEDemoListFragment) harness.screen();
        // The key changes as soon as the demo list is shown, before any row is clicked.
        assertEquals("wg-demo-0001", engine.getApiKey());

        RecyclerView rows = list.requireView().findViewById(R.id.cue_demo_list);
        View toolbar = list.requireView().findViewById(R.id.app_bar_container);
        // Rows are bound asynchronously. Clicking before all three exist would make getChildAt
        // return null.
        assertTrue(waitFor(() -> rows.getChildCount() == 3, 5000));
        FragmentManager flows = list.getChildFragmentManager();
        List<Class<?>> shown = new ArrayList<>();
        // Records, in order, the class of each fragment whose view is created in the list's
        // manager. false leaves out fragments of nested managers.
        flows.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, android.os.Bundle b) {
                shown.add(f.getClass());
            }
        }, false);

        String[] titles = {"Light show", "Selfie cam", "Trivia"};
        Class<?>[] flowTypes = {BaseLightShowFragment.class, CUESelfieCamFragment.class, CUETriviaInstructionsFragment.class};
        for (int i = 0; i < 3; i++) {
            View row = rows.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.cue_demo_item_title)).getText().toString());
            // Cleared for each row so that shown.get(0) refers only to the first view created for
            // this demo.
            shown.clear();
            row.performClick();
            Class<?> flowType = flowTypes[i];
            assertTrue(titles[i], waitFor(() -> flowType.isInstance(flows.findFragmentByTag("cue-demo")), 8000));
            Fragment flow = flows.findFragmentByTag("cue-demo");
            // The trigger fragment's view comes first, before the flow it leads to.
            assertEquals(CUEDemoTriggerFragment.class, shown.get(0));
            // The flow's view sits inside the cue_demo_flow container, so the demo plays within
            // the list instead of replacing the screen.
            assertEquals(R.id.cue_demo_flow, ((View) flow.requireView().getParent()).getId());
            assertTrue(harness.screen() == list);
            assertEquals(View.GONE, toolbar.getVisibility());
            assertEquals("wg-demo-0001", engine.getApiKey());

            // Listening is stopped first, so the later isListening check proves that going back
            // starts it again.
            engine.stopListening();
            activity.onBackPressed();
            // Back removes every child fragment, including the trigger, before the toolbar and
            // listening are checked.
            assertTrue(waitFor(() -> flows.getFragments().isEmpty(), 3000));
            assertEquals(View.VISIBLE, toolbar.getVisibility());
            assertTrue(engine.isListening());
            assertTrue(harness.screen() == list);
        }

        pick(activity, R.id.nav_live);
        assertTrue(waitFor(() -> harness.screen() instanceof CUELightShowFragment, 5000));
        // Leaving the list restores the live key.
        assertEquals("wg-live-0001", engine.getApiKey());
    }

    /** Data naming its own selfie cam demo trigger: that trigger plays the selfie cam demo. */
    @Test
    public void theDataSelfieCamDemoTriggerPlaysIt() throws Exception {
        JSONObject data = new JSONObject(AppHarness.sample());
        data.getJSONObject("services").getJSONArray("selfieCams").getJSONObject(0).getJSONObject("service")
                .put("triggers", new JSONObject().put("36", 0));
        data.put("demoTriggerSelfieCam", "36");
        // Replaces the harness route for the data path, so the harness serves the edited data.
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(data.toString()));
        AppHarness.skipOnboarding();
        pick(harness.start(), R.id.nav_demo);
        assertTrue(waitFor(() -> harness.screen() instanceof CUEDemoListFragment, 5000));
        Fragment list = harness.screen();
        // Hearing the trigger while the list is shown, with no row clicked, must be enough to
        // start the selfie cam flow.
        AppHarness.hear("36", 0);
        assertTrue(waitFor(() -> list.getChildFragmentManager().findFragmentByTag("cue-demo") instanceof CUESelfieCamFragment, 8000));
    }

    /** Data naming no demo triggers and no demo track: the bundled triggers play, without a track to load. */
    @Test
    public void bundledTriggersPlayWhenTheDataNamesNone() throws Exception {
        JSONObject data = new JSONObject(AppHarness.sample());
        // Removes the three demo trigger names and the track URL, so the app has to fall back to
        // its bundled triggers.
        for (String key : new String[]{"demoTriggerLightShow", "demoTriggerSelfieCam", "demoTriggerTrivia", "demoTrackUrl"}) {
            data.remove(key);
        }
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(data.toString()));
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        pick(activity, R.id.nav_demo);
        assertTrue(waitFor(() -> harness.screen() instanceof CUEDemoListFragment, 5000));
        CUEDemoListFragment list = (CUEDemoListFragment) harness.screen();
        RecyclerView rows = list.requireView().findViewById(R.id.cue_demo_list);
        assertTrue(waitFor(() -> rows.getChildCount() == 3, 5000));
        // Row 2 is the trivia demo. Its flow must start even though the data names no track to
        // load.
        rows.getChildAt(2).performClick();
        assertTrue(waitFor(() -> list.getChildFragmentManager().findFragmentByTag("cue-demo")
                instanceof CUETriviaInstructionsFragment, 8000));
    }
}
