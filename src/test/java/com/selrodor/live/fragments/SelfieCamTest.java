/*
 * Drives the selfie cam screen end to end under Robolectric. A heard trigger opens the screen, the
 * shadowed camera takes the shot, and the tests then check the filter strip, saving to the
 * gallery, demo sharing, and live sharing with upload retries. AppHarness serves the JSON in
 * `data` through a route that serializes it on every request, so a test can edit it before the app
 * starts. The helpers split the flow: live opens the screen, photo waits for the shot and its
 * controls, strip reads and picks filters, and returnToApp replays leaving for another activity.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.cue.content.SelfieCamUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CameraShadow;
import com.selrodor.live.GraphicsShadows;
import com.selrodor.live.R;
import com.selrodor.live.repository.worker.CUEShareWorker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.selrodor.live.AppHarness.app;
import static com.selrodor.live.AppHarness.settle;
import static com.selrodor.live.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The selfie cam, from a heard tone to the saved, shared or uploaded photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraShadow.class, GraphicsShadows.ReusingBitmapFactory.class,
        GraphicsShadows.FileImageDecoder.class})
public class SelfieCamTest {

    // The rule exposes the activity controller, the mock server routes and the recorded requests
    // that the tests read.
    @Rule
    public final AppHarness harness = new AppHarness();
    // Edits made to this object before the app fetches it reach the screen, because the route
    // calls toString on each request.
    private JSONObject data;

    /** The sample data, its countdowns shortened to 3 s after the tone; a front camera at 270°. */
    @Before
    public void setUp() throws Exception {
        // A fresh parse for each test keeps one test's edits out of the next.
        data = new JSONObject(AppHarness.sample());
        // A 500 ms delay plus a 3000 ms duration gives the countdown that the first test reads as
        // above 2 and at most 3 seconds.
        cam(0).put("delay", 500).put("duration", 3000);
        cam(1).put("delay", 500).put("duration", 3000);
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(data.toString()));
        // Camera 0 is front-facing at 270°, so the 640x480 capture is turned to 480x640 before
        // cropping, as the save test expects.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // shots is static on the shadow and outlives a test, and every check counts from zero.
        CameraShadow.shots = 0;
        // Robolectric leaves ANDROID_ID unset; the upload test checks that the device-id the app
        // sends is 15 characters long.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e11f0");
        AppHarness.skipOnboarding();
    }

    // Returns the i-th entry of services.selfieCams by reference, so puts on it change what the
    // app is served.
    private JSONObject cam(int i) throws Exception {
        return data.getJSONObject("services").getJSONArray("selfieCams").getJSONObject(i);
    }

    private Activity activity() {
        return harness.controller.get();
    }

    // visibleWindows must be set before start; latency 0 plays the trigger as on time, and the
    // helper fails if the screen is not up within 5000 ms.
    private CUESelfieCamFragment live(String trigger) {
        harness.visibleWindows = true;
        harness.start();
        AppHarness.hear(trigger, 0);
        assertTrue(waitFor(() -> harness.screen() instanceof CUESelfieCamFragment, 5000));
        return (CUESelfieCamFragment) harness.screen();
    }

    /** Waits until the photo is shown and the filter strip with its controls has faded in. */
    private static View photo(Fragment f) {
        View v = f.requireView();
        // The 6000 ms limit covers the 500 ms delay and the 3000 ms countdown.
        assertTrue(waitFor(() -> CameraShadow.shots > 0, 6000));
        assertTrue(shows(v, R.id.selfie_cam_image, "StagelightApp/stagelight-"));
        // The controls count as faded in only once the share button is enabled and the strip's
        // container reaches alpha 1.
        assertTrue(waitFor(() -> v.findViewById(R.id.selfie_cam_filters_share_button) != null
                && v.findViewById(R.id.selfie_cam_filters_share_button).isEnabled()
                && ((View) v.findViewById(R.id.selfie_cam_filters_recycler_view).getParent()).getAlpha() == 1f, 5000));
        return v;
    }

    private static boolean shows(View v, int id, String uri) {
        // Matches on the controller's string form containing uri, so any distinctive part will do,
        // such as a file name prefix or a res: id.
        SimpleDraweeView image = v.findViewById(id);
        return waitFor(() -> image.getVisibility() == View.VISIBLE && image.getHierarchy().hasImage()
                && String.valueOf(image.getController()).contains(uri), 5000);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The filter names of the strip, left to right; clicking `pick` scrolls that one to the centre. */
    private static List<String> strip(View v, String pick) {
        // Only the children the RecyclerView has laid out are read; pick must be among them, since
        // indexOf gives -1 otherwise and getChildAt returns null. The settle lets the centring
        // scroll end before the next read.
        RecyclerView list = v.findViewById(R.id.selfie_cam_filters_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        if (pick != null) {
            list.getChildAt(names.indexOf(pick)).performClick();
            settle(1000);
        }
        return names;
    }

    /** Leaves the app for the started activity and comes back. */
    private void returnToApp() {
        // Pause and stop, then restart and resume, is what an activity passes through when another
        // covers it and the user comes back; the callers find the app's follow-up, a link or a
        // dialog, after this.
        harness.controller.pause().stop();
        harness.controller.restart().resume();
        settle(500);
    }

    @Test
    public void toneOpensScreenCountsDownTakesPhotoAndShowsFilters() {
        View v = live("51").requireView();
        // The title and bottom image come from the served selfie cam entry for trigger 51.
        assertEquals("Fan cam: smile!", text(v, R.id.selfie_cam_title_view));
        assertTrue(shows(v, R.id.selfie_cam_bottom_image_view, "/media/bottom.png"));
        // Read right after opening, the countdown has between 2 and 3 of its 3 seconds left.
        float left = Float.parseFloat(text(v, R.id.selfie_cam_count_down_view));
        assertTrue("countdown " + left, left > 2f && left <= 3f);
        // No shot may come within 1500 ms, which the countdown still covers.
        assertFalse(waitFor(() -> CameraShadow.shots > 0, 1500));
        photo(harness.screen());
        // With No filter centred, the overlay image stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.selfie_cam_filters_image).getVisibility());
        // The strip wraps around: No filter starts centred between Logo and Frame, and picking
        // Frame moves each name one place left, so the next read gives No filter, Frame, Logo.
        assertEquals(List.of("Logo", "No filter", "Frame"), strip(v, "Frame"));
        assertTrue(shows(v, R.id.selfie_cam_filters_image, "/media/filter.png"));
        assertEquals(List.of("No filter", "Frame", "Logo"), strip(v, "Logo"));
        // Logo draws a bundled drawable, so its uri is a res: uri with the resource id; the
        // trailing comma stops a longer id from matching.
        assertTrue(shows(v, R.id.selfie_cam_filters_image, "uri=res:/" + R.drawable.selfie_filter_logo + ","));
    }

    @Test
    public void leavingBeforeTheCountdownStartsRunsNoCountdownUntilReturn() throws Exception {
        // A 1500 ms delay on this cam leaves time to stop the activity before its countdown
        // begins.
        cam(1).put("delay", 1500);
        CUESelfieCamFragment f = live("51");
        harness.controller.pause().stop();
        // The 2000 ms spent stopped would cover the delay, so a countdown view that is still gone
        // shows no countdown ran.
        settle(2000);
        assertEquals(View.GONE, f.mCountDownView.getVisibility());
        harness.controller.restart().resume();
        // After the return, the countdown runs in full and the photo follows.
        photo(f);
    }

    @Test
    public void aPhotoIsCroppedToFourByFiveWithoutRounding() throws Exception {
        File photo = new File(app().getCacheDir(), "photo.jpg");
        // The height 642 is not a multiple of 5, which makes the crop height fractional.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(480, 642, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // processPhoto returns the uri of a new file, and decoding that file gives the cropped
        // size.
        Bitmap cropped = BitmapFactory.decodeFile(SelfieCamUtils.processPhoto(app(), Uri.fromFile(photo), null, 0, 4, 5).getPath());
        // 642 × 4 / 5 = 513.6; the expected 513 is that value truncated, where rounding would give
        // 514.
        assertEquals("480x513", cropped.getWidth() + "x" + cropped.getHeight());
    }

    @Test
    public void saveAsksForStorageThenWritesFilteredPhotoToGallery() throws Exception {
        View v = photo(live("51"));
        // Without the permission, the first save only asks for it, and no snackbar may appear
        // while the request is pending.
        v.findViewById(R.id.selfie_cam_filters_save_text).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity()).getLastRequestedPermission().requestedPermissions[0]);
        settle(500);
        assertNull(activity().findViewById(R.id.snackbar_text));

        // Once the permission is granted, a save with Frame picked writes the filtered photo; the
        // icon beside the text also saves.
        AppHarness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        strip(v, "Frame");
        v.findViewById(R.id.selfie_cam_filters_save_icon).performClick();
        assertTrue(waitFor(() -> activity().findViewById(R.id.snackbar_text) != null, 5000));
        assertEquals("Photo saved to your gallery", text(activity().getWindow().getDecorView(), R.id.snackbar_text));
        // The snackbar action views the new MediaStore entry, whose uri lies under the external
        // images content uri.
        activity().findViewById(R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // The gallery holds the processed photo: the 640x480 capture turned upright, then cropped.
        try (InputStream in = app().getContentResolver().openInputStream(view.getData())) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            // 640x480 turned upright is 480x640, and 640 × 4 / 5 = 512 gives 480x512.
            assertEquals("480x512", saved.getWidth() + "x" + saved.getHeight());
        }
    }

    @Test
    public void demoShareOpensShareSheetThenTheLinkDirectly() throws Exception {
        // The forwarding URL is the link the demo share opens after the share sheet.
        cam(0).put("forwardingURL", "http://localhost:8089/media/schedule.html");
        harness.visibleWindows = true;
        harness.start();
        ((DrawerLayout) activity().findViewById(R.id.cue_drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) activity().findViewById(R.id.cue_navigation_view)).getMenu().performIdentifierAction(R.id.nav_demo, 0);
        // The demo list is reached through the drawer menu, and it hosts the triggered screen as a
        // child tagged cue-demo.
        assertTrue(waitFor(() -> harness.screen() instanceof CUEDemoListFragment, 5000));
        // Trigger 32 opens the selfie cam inside the demo list, with the demo title checked below.
        AppHarness.hear("32", 0);
        Fragment demo = harness.screen();
        assertTrue(waitFor(() -> demo.getChildFragmentManager().findFragmentByTag("cue-demo") instanceof CUESelfieCamFragment, 5000));
        View v = photo(demo.getChildFragmentManager().findFragmentByTag("cue-demo"));
        assertEquals("Demo fan cam", text(v, R.id.selfie_cam_title_view));
        // In demo mode, the share button goes straight to a chooser whose EXTRA_INTENT is the SEND
        // intent with the caption and photo stream.
        v.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        assertTrue(waitFor(() -> shadowOf(activity()).peekNextStartedActivity() != null, 5000));
        Intent send = shadowOf(activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My demo photo #WorldGymnastics", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // Back in the app, the forwarding link opens directly, with no dialog first.
        returnToApp();
        assertEquals("http://localhost:8089/media/schedule.html", shadowOf(activity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void liveShareOffersVideoBoardWithRetriesAndShareSheetWithForwarding() throws Exception {
        // Every upload gets a 500, so each post fails and is retried.
        harness.routes.put("/photo", r -> new MockResponse().setResponseCode(500));
        View v = photo(live("51"));
        v.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        // Live share first offers two options: item 0 sends the photo to the big screen, and item
        // 1 opens the share sheet.
        AlertDialog options = options(harness.screen());
        assertEquals("Send your photo to the big screen", text(options.getWindow().getDecorView(), R.id.alertTitle));
        options.getListView().performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> posts().size() == 1, 10000));
        JSONObject body = new JSONObject(posts().get(0).getBody().readUtf8());
        // The body holds the served service id, a 15-character device id and the JPEG as Base64;
        // decoding with flags 0 (DEFAULT) gives the 480 px wide processed photo.
        assertEquals("301", body.getString("service-id"));
        assertEquals(15, body.getString("device-id").length());
        assertEquals("image/jpeg", body.getString("photo-type"));
        byte[] photo = Base64.decode(body.getString("photo-bytes"), 0);
        assertEquals(480, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        // A failed post is enqueued again; the job scheduler runs it once its delay is over.
        assertTrue(waitFor(() -> runDueShareWork() && posts().size() == 2, 10000));
        assertTrue(waitFor(() -> runDueShareWork() && posts().size() == 3, 10000));
        // Three posts in all, the first and two retries, and no fourth within 3000 ms, even with
        // due work forced.
        assertFalse(waitFor(() -> runDueShareWork() && posts().size() > 3, 3000));

        v.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        options(harness.screen()).getListView().performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> shadowOf(activity()).peekNextStartedActivity() != null, 5000));
        // Item 1 opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity()).getNextStartedActivity().getAction());
        // On return, the app shows a thanks dialog whose positive button opens the forwarding
        // link.
        returnToApp();
        AlertDialog forwarding = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thanks for sharing", text(forwarding.getWindow().getDecorView(), R.id.alertTitle));
        forwarding.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("http://localhost:8089/media/schedule.html", shadowOf(activity()).getNextStartedActivity().getDataString());
    }

    private static AlertDialog options(Fragment selfieCam) {
        assertTrue(waitFor(() -> selfieCam.getChildFragmentManager().findFragmentByTag("tag:share_options") != null, 5000));
        // The options come from a DialogFragment tagged tag:share_options in the selfie cam's
        // child manager; its dialog is the AlertDialog that gets clicked.
        return (AlertDialog) ((DialogFragment) selfieCam.getChildFragmentManager().findFragmentByTag("tag:share_options")).getDialog();
    }

    private List<RecordedRequest> posts() {
        // Matches the exact path, so only requests to /photo count.
        return harness.requests.stream().filter(r -> r.getPath().equals("/photo")).collect(Collectors.toList());
    }

    /** Runs the enqueued uploads as the job scheduler's service does once their delay is over. */
    private static boolean runDueShareWork() {
        try {
            // Work is looked up with the worker's class name as its tag, and get blocks on the
            // future.
            for (WorkInfo work : WorkManager.getInstance(app()).getWorkInfosByTag(CUEShareWorker.class.getName()).get()) {
                // Only ENQUEUED work is started, which leaves running or finished work alone.
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    // startWork runs the work by id at once, without waiting out its delay.
                    WorkManagerImpl.getInstance(app()).startWork(work.getId().toString());
                }
            }
            // Returns true so callers can chain it before a check in one waitFor condition.
            return true;
        } catch (Exception e) {
            // Any failure to query or start the work is rethrown unchecked, which fails the test
            // from inside the lambda.
            throw new IllegalStateException(e);
        }
    }
}
