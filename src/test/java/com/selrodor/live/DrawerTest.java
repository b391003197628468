/*
 * Robolectric tests of the navigation drawer. One test serves edited client data and checks the
 * menu's titles, visibility and icon colours. The other picks each item, checks which fragment the
 * harness shows, and checks that a custom web item survives recreation. The static menu and pick
 * helpers are reused by other tests. pick drives the drawer through real scroll frames, so it
 * needs a started activity in the harness controller.
 */
package com.selrodor.live;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEWebFragment;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer built from the client data. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    /**
     * Reads the menu from the NavigationView in the current layout, so it reflects items retitled,
     * hidden or added after the data arrives.
     */
    public static Menu menu(CUEActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.cue_navigation_view)).getMenu();
    }

    /** Opens the drawer, picks the item and lets the drawer close, as a user does. */
    public static void pick(AppHarness harness, int itemId) {
        CUEActivity activity = harness.controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.cue_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Opening slides over several frames. The wait pumps them until the drawer reports open,
        // and fails the test after three seconds instead of hanging.
        assertTrue(frames(drawer, () -> drawer.isDrawerOpen(GravityCompat.START)));
        menu(activity).performIdentifierAction(itemId, 0);
        // Picking starts the close animation. Waiting until the drawer is no longer visible means
        // the close has run to the end.
        assertTrue(frames(drawer, () -> !drawer.isDrawerVisible(GravityCompat.START)));
        // Gives the screen change started by the pick 300 ms before callers inspect
        // harness.screen().
        AppHarness.settle(300);
    }

    /** Runs frames until the condition holds: the drawer slides in computeScroll, which drawing calls. */
    private static boolean frames(View view, BooleanSupplier condition) {
        // waitFor retries this lambda for up to 3000 ms. Each try advances the drawer one scroll
        // step and then tests the condition.
        return AppHarness.waitFor(() -> {
            view.computeScroll();
            return condition.getAsBoolean();
        }, 3000);
    }

    @Test
    public void itemsCarryTheDataTextsAndColourAndHiddenItemsAreHidden() throws Exception {
        // serveData edits the sample data before it is served: texts for the first four items,
        // item index 2 disabled, and a theme colour.
        harness.serveData(d -> {
            try {
                // The null at index 1 covers the default-title case. "FAQ" at index 2 belongs to
                // the item that the next line hides.
                d.put("menuTexts", new JSONArray("[\"Show\",null,\"FAQ\",\"Us\"]"));
                d.put("disabledMenuItems", new JSONArray("[2]"));
                d.put("clientThemeColor", 0xFF00C853);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        AppHarness.skipOnboarding();
        Menu menu = menu(harness.start());
        // Titles change only once the data has loaded, so the test waits for the first one before
        // reading the others.
        assertTrue(AppHarness.waitFor(() -> "Show".contentEquals(menu.getItem(0).getTitle()), 5000));
        // a null text keeps the default title
        assertEquals("Demo", menu.getItem(1).getTitle().toString());
        assertEquals("Us", menu.getItem(3).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_help).isVisible());
        assertTrue(menu.findItem(R.id.nav_demo).isVisible() && menu.findItem(R.id.nav_info).isVisible());
        // Each of the four data-driven items has a layered icon whose cue_menu_color layer must
        // carry the theme colour.
        for (int i = 0; i < 4; i++) {
            LayerDrawable icon = (LayerDrawable) menu.getItem(i).getIcon();
            assertEquals(0xFF00C853, ((ColorDrawable) icon.findDrawableByLayerId(R.id.cue_menu_color)).getColor());
        }
        // The fifth item gets no text from menuTexts, which has four entries. Its title matches
        // the custom page checked in the next test.
        assertEquals("Schedule", menu.getItem(4).getTitle().toString());
    }

    @Test
    public void pickingAnItemShowsItsScreenAndACustomItemItsPage() {
        AppHarness.skipOnboarding();
        CUEActivity activity = harness.start();
        // A fifth item appears only once the custom item from the sample data is added, so id 1
        // exists before it is picked below.
        assertTrue(AppHarness.waitFor(() -> menu(activity).size() == 5, 5000));
        assertTrue(harness.screen() instanceof CUELightShowFragment);

        pick(harness, R.id.nav_help);
        assertTrue(harness.screen() instanceof CUEHelpFragment);
        pick(harness, R.id.nav_info);
        assertTrue(harness.screen() instanceof CUEInfoFragment);
        pick(harness, R.id.nav_demo);
        assertTrue(harness.screen() instanceof CUEDemoListFragment);
        pick(harness, R.id.nav_live);
        assertTrue(harness.screen() instanceof CUELightShowFragment);

        // Id 1 is not a resource id. Picking it must open a web fragment loading the custom page
        // and titled from it.
        pick(harness, 1);
        assertTrue(harness.screen() instanceof CUEWebFragment);
        WebView web = (WebView) harness.screen().getView();
        assertEquals("http://localhost:8089/media/schedule.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Schedule", activity.getTitle().toString());

        // A configuration change keeps the screen shown.
        harness.controller.recreate();
        // Recreation rebuilds the activity. The settle lets the restored fragment reattach before
        // the check.
        AppHarness.settle(500);
        assertTrue(harness.screen() instanceof CUEWebFragment);
    }
}
