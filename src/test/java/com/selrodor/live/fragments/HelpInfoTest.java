/*
 * Robolectric tests of the help and info screens. Each test skips onboarding and opens its screen
 * through DrawerTest.pick. Help lists the data's FAQs, or the bundled string arrays when the data
 * route is removed, with the app name filled in for both placeholder forms. Info shows data or
 * default texts and sends mail and link intents. After ten quick taps on the version, it posts the
 * messaging token to the server.
 */
package com.selrodor.live.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selrodor.live.AppHarness;
import com.selrodor.live.DrawerTest;
import com.selrodor.live.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help and info screens of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HelpInfoTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    private static final String APP = "World Gymnastics Live";

    /**
     * Route changes must come before this call, because start loads the data. Returns the picked
     * fragment's root view.
     */
    private View open(int itemId) {
        AppHarness.skipOnboarding();
        harness.start();
        DrawerTest.pick(harness, itemId);
        return harness.screen().getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text from the help list's child at the given index. The list must already hold that
     * many rows.
     */
    private String faq(int index, int id) {
        return text(((ViewGroup) harness.screen().getView().findViewById(R.id.cue_help_list)).getChildAt(index), id);
    }

    @Test
    public void helpShowsTheDataFaqsWithTheAppName() throws Exception {
        harness.serveData(d -> {
            try {
                // Uses both placeholder forms, %s and {APP_NAME}, and a literal % sign that must
                // come through formatting unchanged.
                d.put("faqs", new JSONArray().put(new JSONObject().put("title", "Why does %s listen?")
                        .put("body", "{APP_NAME} hears 100% of the cues.")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        open(R.id.nav_help);
        // Waits on the fragment's own readiness flag, so the single row counted next comes from
        // the data and not from the bundled list.
        assertTrue(AppHarness.waitFor(() -> ((CUEHelpFragment) harness.screen()).isDataReady(), 5000));
        assertEquals(1, ((ViewGroup) harness.screen().getView().findViewById(R.id.cue_help_list)).getChildCount());
        assertEquals("Why does " + APP + " listen?", faq(0, R.id.cue_help_item_title));
        assertEquals(APP + " hears 100% of the cues.", faq(0, R.id.cue_help_item_body));
    }

    @Test
    public void helpWithoutDataShowsTheBundledFaqs() {
        // With the data route removed, the rows must come from the bundled title and body arrays.
        harness.routes.remove("/data/" + AppHarness.KEY);
        open(R.id.nav_help);
        String[] titles = harness.controller.get().getResources().getStringArray(R.array.cue_help_titles);
        String[] bodies = harness.controller.get().getResources().getStringArray(R.array.cue_help_bodies);
        assertEquals(titles.length, ((ViewGroup) harness.screen().getView().findViewById(R.id.cue_help_list)).getChildCount());
        assertEquals("What is " + APP + "?", faq(0, R.id.cue_help_item_title));
        // The expected body is built with String.format because the bundled body at index 3
        // carries a placeholder for the app name.
        assertEquals(String.format(bodies[3], APP), faq(3, R.id.cue_help_item_body));
    }

    @Test
    public void infoShowsDataOrDefaultsMailsLinksAndTenQuickTapsRegisterTheToken() throws Exception {
        // An empty response with the default 200 status. The test inspects only the request that
        // reaches it.
        harness.routes.put("/token", r -> new MockResponse());
        harness.serveData(d -> {
            // With email removed from the data, the button must show the support address from
            // resources.
            d.remove("email");
            try {
                d.put("title", "Finals");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        View info = open(R.id.nav_info);
        assertTrue(AppHarness.waitFor(() -> "Finals".equals(text(info, R.id.cueinfo_titleTV)), 5000));
        String email = harness.controller.get().getString(R.string.cue_support_email);
        assertEquals(email, text(info, R.id.cueinfo_emailButton));
        assertEquals("Light effects may flash quickly.", text(info, R.id.cueinfo_disclaimerTV));

        ShadowActivity activity = shadowOf(harness.controller.get());
        info.findViewById(R.id.cueinfo_emailButton).performClick();
        // The mail is wrapped in a chooser, so the SENDTO intent is read from its EXTRA_INTENT.
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + email, mail.getDataString());
        info.findViewById(R.id.cueinfo_fomoButton).performClick();
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8089/media/schedule.html", view.getDataString());

        View version = info.findViewById(R.id.cueinfo_version);
        // The first burst of nine stays one short of the ten needed.
        tap(version, 9);
        AppHarness.settle(2100);
        // taps older than two seconds no longer count
        tap(version, 9);
        AppHarness.settle(500);
        // 9 + 9 taps, split by the 2100 ms pause, must still send nothing.
        assertFalse(harness.requests.stream().anyMatch(r -> r.getPath().equals("/token")));
        // The tenth tap inside the window: nine from the second burst plus this one.
        tap(version, 1);
        assertTrue(AppHarness.waitFor(() -> harness.requests.stream().anyMatch(r -> r.getPath().equals("/token")), 3000));
        // Requests are recorded in arrival order, and the first one to the token path is checked
        // for method and body.
        RecordedRequest post = harness.requests.stream().filter(r -> r.getPath().equals("/token")).findFirst().get();
        assertEquals("POST", post.getMethod());
        assertEquals(FirebaseMessaging.getInstance().getToken(), new JSONObject(post.getBody().readUtf8()).getString("token"));
    }

    /**
     * Performs the clicks back to back, with nothing run between them.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }
}
