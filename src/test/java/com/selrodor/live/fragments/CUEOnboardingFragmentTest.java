/*
 * A single Robolectric test walks the first start. The onboarding fragment shows, its pager fills
 * with texts from the data, and the button is clicked until a permission request is recorded.
 * Granting the request leads to the light show, with the engine listening on the harness key. A
 * second start, after the first activity is destroyed, goes straight to the light show and keeps
 * listening. The page helper finds a pager child by its title text.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding until the permissions are granted, then the light show and listening. */
@RunWith(RobolectricTestRunner.class)
public class CUEOnboardingFragmentTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void firstStartOnboardsThenLaterStartsOpenTheLightShow() {
        CUEActivity activity = harness.start();
        assertTrue(harness.screen() instanceof CUEOnboardingFragment);
        // The data's texts arrive; the page keeps its bundled image.
        ViewGroup pager = activity.findViewById(R.id.cue_onboarding_pager);
        // The pages carry the data's title only after the data loads, so the test polls for up to
        // three seconds.
        assertTrue(AppHarness.waitFor(() -> page(pager, "Turn up the brightness") != null, 3000));
        ImageView image = page(pager, "Turn up the brightness").findViewById(R.id.cue_onboarding_page_image);
        assertEquals(R.drawable.cue_instructions_image_1, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The button pages through the instructions, then asks for the permissions.
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 10 && shadow.getLastRequestedPermission() == null; i++) {
            harness.screen().requireView().findViewById(R.id.cue_onboarding_button).performClick();
            AppHarness.settle(100);
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // The permissions are granted in the shadow app first, and the result is then delivered by
        // hand. new int[n] is all zeros, which equals PERMISSION_GRANTED for every permission.
        AppHarness.grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(AppHarness.waitFor(() -> harness.screen() instanceof CUELightShowFragment, 3000));
        CUEEngine engine = CUEEngine.getInstance();
        assertTrue(engine.isListening());
        assertEquals(AppHarness.KEY, engine.getApiKey());

        // Tearing the activity down through pause, stop and destroy, then starting a new one,
        // checks that finished onboarding is remembered across activities.
        harness.controller.pause().stop().destroy();
        harness.start();
        assertTrue(harness.screen() instanceof CUELightShowFragment);
        assertTrue(engine.isListening());
    }

    /**
     * Searches the children in pager order. It returns null until a page with that title is laid
     * out, which the waitFor above uses as its condition.
     */
    private static View page(ViewGroup pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView shown = pager.getChildAt(i).findViewById(R.id.cue_onboarding_page_title);
            if (title.contentEquals(shown.getText())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }
}
