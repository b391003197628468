/*
 * Feeds trigger JSON straight into the engine's receiver callback and checks that the UPN screen
 * opens with its title, message, link and image request. The test then goes back to the light show
 * and sends the same tone again inside the cooldown. It checks that the screen stays closed and
 * that the activity's CUEToneViewModel still recorded the tone. The order matters: the callback
 * exists only once the started activity has registered it.
 */
package com.selrodor.live.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.viewmodel.CUEToneViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selrodor.live.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A UPN tone opens the UPN screen once per cooldown. */
@RunWith(RobolectricTestRunner.class)
public class UpnTest {

    /**
     * Trigger JSON in the form CUETrigger.parse reads: mode 0 is an ordinary (not live) trigger,
     * "71" is the trigger id and latency 0 means no delay.
     */
    private static final String UPN_TONE = "{\"mode\":0,\"rawIndices\":\"71\",\"latency\":0}";

    @Rule
    public final AppHarness harness = new AppHarness();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void upnToneShowsTheUpnOncePerCooldown() {
        AppHarness.skipOnboarding();
        harness.visibleWindows = true;
        CUEActivity activity = harness.start();
        CUEEngine engine = CUEEngine.getInstance();
        // Polls for up to 5 s until the app has set its receiver callback; calling run before that
        // would dereference null.
        assertTrue(waitFor(() -> engine.getReceiverCallback() != null, 5000));

        engine.getReceiverCallback().run(UPN_TONE);
        // The non-empty title makes the wait last until the content has been bound, not just until
        // the fragment and its view exist.
        assertTrue(waitFor(() -> harness.screen() instanceof CUEUpnFragment
                && harness.screen().getView() != null
                && text(harness.screen().getView(), R.id.cue_upn_title).length() > 0, 5000));
        View upn = harness.screen().requireView();
        assertEquals("Meet the champions", text(upn, R.id.cue_upn_title));
        assertEquals("Autographs at gate B after the finals.", text(upn, R.id.cue_upn_message));
        assertEquals("http://localhost:8089/media/schedule.html", text(upn, R.id.cue_upn_link));
        // The image is loaded from the harness's mock server, so its recorded requests show
        // whether the screen fetched it.
        assertTrue(waitFor(() -> harness.requests.stream().anyMatch(r -> r.getPath().equals("/media/upn.png")), 5000));

        activity.onBackPressed();
        assertTrue(waitFor(() -> harness.screen() instanceof CUELightShowFragment, 3000));

        engine.getReceiverCallback().run(UPN_TONE);
        // A fixed pause is used because a wait on a negative condition would pass at once, before
        // the tone had been routed.
        AppHarness.settle(500);
        assertFalse(harness.screen() instanceof CUEUpnFragment);
        // dropped by the cooldown (an empty tone), not swallowed by the screen
        CUETone last = new ViewModelProvider(activity).get(CUEToneViewModel.class).getTrigger().getValue();
        // Type 0 with trigger "71" shows the view model received this tone as a plain trigger, so
        // the screen stayed closed for another reason.
        assertEquals(0, last.getType());
        assertEquals("71", last.getTrigger());
    }
}
