/*
 * Robolectric tests of the light show screen, run with the camera shadow and native graphics. Each
 * test edits a fresh copy of the sample data and serves it through shows. It then starts the
 * activity past onboarding and waits for the fragment's data. The engine hears a trigger, and play
 * and listening follow the show to its end. The tests cover colours, torch modes, vibration,
 * sound, links and dialogs, cancelling with back, score submission and the winner form, downloads
 * that finish late, sections, and the record button's photo and video.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.selrodor.live.AppHarness;
import com.selrodor.live.CameraShadow;
import com.selrodor.live.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;


import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;


import app.cue.content.LightShowUtils;
import content.SectionStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Light shows run from a heard tone on the light show screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightShowTest {

    private static final String MEDIA = "http://localhost:8089/media/";

    @Rule
    public final AppHarness harness = new AppHarness();

    /**
     * Rebuilt from the sample before each test, so edits made in one test never reach another.
     */
    private JSONObject data;

    @Before
    public void setUp() throws Exception {
        // The flash mode list is static in CameraShadow and would otherwise still hold modes from
        // earlier tests.
        CameraShadow.flashModes.clear();
        data = new JSONObject(AppHarness.sample());
        AppHarness.skipOnboarding();
    }

    /** Serves the data with these light shows: trigger, flashes (lenient JSON), trigger, flashes... */
    private void shows(String... triggerFlashes) throws Exception {
        JSONArray shows = new JSONArray();
        // Arguments are read in pairs, so their count must be even. Each show's id is 900 plus its
        // pair's index: two shows get 900 and 902.
        for (int i = 0; i < triggerFlashes.length; i += 2) {
            // org.json reads unquoted keys and single quotes here. Every show gets one trigger at
            // offset 0, zero start and end times, and the winner message "Won".
            shows.put(new JSONObject("{service:{id:" + (900 + i) + ",modifiedDate:1,startTime:0,endTime:0,triggers:{'"
                    + triggerFlashes[i] + "':0}},winnerMessage:'Won',flashes:" + triggerFlashes[i + 1] + "}"));
        }
        data.getJSONObject("services").put("lightShows", shows);
        // The body is fixed as a string now, so later edits to data do not change what the route
        // serves.
        String body = data.toString();
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(body));
    }

    /** The engine hears the trigger, as the microphone would hand it over. */
    private CUELightShowFragment start() {
        harness.start();
        CUELightShowFragment screen = (CUELightShowFragment) harness.screen();
        // Triggers are heard only after the fragment reports its data ready, so each one finds its
        // show.
        assertTrue(AppHarness.waitFor(screen::isDataReady, 5000));
        return screen;
    }

    private static boolean listening(CUELightShowFragment screen) {
        // Listening means no show runs and the home banner is visible again.
        return !screen.isRunning() && screen.requireView().findViewById(R.id.light_show_home_banner).getVisibility() == View.VISIBLE;
    }

    @Test
    public void toneRunsItsShowOnTheLightShowScreen() throws Exception {
        shows("41", "[{type:10,time:0,url:'" + MEDIA + "show.wav'},{type:7,time:0,color:'#E53935'},"
                        + "{type:8,time:100,url:'" + MEDIA + "flash.png'},{type:1,time:200,enabled:true,duration:200},"
                        + "{type:2,time:400,enabled:true,intensity:1,duration:300},{type:5,time:400},"
                        + "{type:9,time:1000,url:'" + MEDIA + "show.wav'},{type:6,time:1100,url:'" + MEDIA + "schedule.html'},"
                        + "{type:6,time:1200,url:'" + MEDIA + "schedule.html',enabled:true},"
                        + "{type:7,time:1300,color:'#1E88E5'},{type:1,time:1500,enabled:false}]",
                "43", "[{type:4,time:0,trigger:'71'}]",
                "44", "[{type:3,time:0,value:301}]");
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 10000 ms duration with no preparation delay. The create
        // listener collects each player the app makes, so the test can see whether one played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CUELightShowFragment screen = start();
        // No tone starts nothing.
        screen.triggerTone(null);
        ImageView image = screen.requireView().findViewById(R.id.light_show_image_foreground);
        // Single-element arrays let the sampling lambda set flags, because a lambda cannot assign
        // captured locals.
        boolean[] imageShown = {false}, played = {false};

        AppHarness.hear("41", 0);
        // The expected list is the show's two colour values in first-seen order. play adds a
        // colour only once, so a repeat would not appear twice.
        assertEquals(List.of(Color.parseColor("#E53935"), Color.parseColor("#1E88E5")), play(screen, () -> {
            imageShown[0] |= image.getDrawable() != null;
            played[0] |= players.stream().anyMatch(p -> shadowOf(p).isReallyPlaying());
        }));
        assertTrue(imageShown[0]);
        // The recorded modes must include at least three torch settings, and the last one must be
        // off once the show has ended.
        assertTrue(CameraShadow.flashModes.stream().filter("torch"::equals).count() >= 3);
        assertEquals("off", lastFlashMode());
        // The shadow vibrator keeps the duration of its last vibration. 300 matches the duration
        // field in show 41.
        assertEquals(300, shadowOf(AppHarness.app().getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(harness.requests.stream().anyMatch(r -> r.getPath().equals("/media/show.wav")));
        assertTrue(played[0]);
        // getNextStartedActivity removes the intent it returns, so the link intent is read only
        // once here.
        Intent link = shadowOf(harness.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(MEDIA + "schedule.html", link.getDataString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Show 43's only step names trigger 71, which opens the CUEUpnFragment screen. Back then
        // returns to the light show before show 44 is heard.
        AppHarness.hear("43", 0);
        assertTrue(AppHarness.waitFor(() -> "Meet the champions".equals(shownText(CUEUpnFragment.class, R.id.cue_upn_title)), 3000));
        harness.controller.get().onBackPressed();
        assertTrue(AppHarness.waitFor(() -> harness.screen() instanceof CUELightShowFragment, 3000));
        AppHarness.hear("44", 0);
        assertTrue(AppHarness.waitFor(() -> "Fan cam: smile!".equals(shownText(CUESelfieCamFragment.class, R.id.selfie_cam_title_view)), 3000));
    }

    /** The text of a view on the screen shown, once that screen is of the given class. */
    private String shownText(Class<?> screenClass, int id) {
        // Returns null while another screen is shown or while the view is gone, so waitFor keeps
        // trying.
        View view = screenClass.isInstance(harness.screen()) ? harness.screen().getView() : null;
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int colour(View view) {
        // The background must be a ColorDrawable; any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Runs the started show to its end, listing the background colours seen while it ran. */
    private static List<Integer> play(CUELightShowFragment screen, Runnable sample) {
        View background = screen.requireView().findViewById(R.id.light_show_color_background);
        List<Integer> colours = new ArrayList<>();
        // Waiting for the start first matters: listening already holds before the show runs, so
        // the second wait would return at once.
        assertTrue(AppHarness.waitFor(screen::isRunning, 2000));
        assertTrue(AppHarness.waitFor(() -> {
            sample.run();
            // Samples only while running and adds each colour once, so the list holds distinct
            // colours in first-seen order.
            if (screen.isRunning() && !colours.contains(colour(background))) {
                colours.add(colour(background));
            }
            // The show counts as over once the screen is listening again, within five seconds.
            return listening(screen);
        }, 5000));
        return colours;
    }

    private static String lastFlashMode() {
        // Reads the newest recorded mode. It throws if nothing has been recorded yet.
        return CameraShadow.flashModes.get(CameraShadow.flashModes.size() - 1);
    }

    @Test
    public void backCancelsTheShowAndASecondToneIsSwallowed() throws Exception {
        // Show 41 sets one colour at 0 and a second at 1500 ms. Show 43 has a colour of its own
        // that must never be applied, because it is heard while 41 runs.
        shows("41", "[{type:7,time:0,color:'#E53935'},{type:1,time:0,enabled:true},{type:7,time:1500,color:'#1E88E5'}]",
                "43", "[{type:7,time:0,color:'#43A047'}]");
        CUELightShowFragment screen = start();
        View background = screen.requireView().findViewById(R.id.light_show_color_background);
        AppHarness.hear("41", 0);
        assertTrue(AppHarness.waitFor(screen::isRunning, 2000));
        // Heard mid-show, 43 is swallowed. After 500 ms the same screen, the first colour and the
        // torch all remain.
        AppHarness.hear("43", 0);
        AppHarness.settle(500);
        assertSame(screen, harness.screen());
        assertEquals(Color.parseColor("#E53935"), colour(background));
        assertEquals("torch", lastFlashMode());

        harness.controller.get().onBackPressed();
        // No wait is needed: back cancels at once, the screen is listening, and the last torch
        // mode is off.
        assertTrue(listening(screen));
        assertEquals("off", lastFlashMode());
        // Waiting past the 1500 ms step shows that the cancelled show no longer applies its later
        // colour.
        AppHarness.settle(1500);
        assertNotEquals(Color.parseColor("#1E88E5"), colour(background));
        assertSame(screen, harness.screen());
    }

    private static JsonObject body(RecordedRequest request) {
        // Reads a clone of the body buffer, so one request can be parsed more than once, as the
        // submit route does twice.
        return JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
    }

    @Test
    public void scoreStepSubmitsAndAWinnerFillsTheForm() throws Exception {
        data.put("rankQueryDelayTime", 300).put("triviaMaxDelayTime", 100);
        shows("41", "[{type:7,time:0,color:'#E53935'},{type:11,time:0,value:1},{type:7,time:1500,color:'#1E88E5'}]");
        // The server stand-in's score endpoints: a device's rank among the scores of its service.
        Map<String, Long> scores = new ConcurrentHashMap<>();
        // Another device with the largest possible score keeps this device from ranking first.
        scores.put("other", Long.MAX_VALUE);
        MockResponse ok = new MockResponse().setBody("{}");
        harness.routes.put("/score/submit", r -> {
            scores.put(body(r).get("deviceId").getAsString(), body(r).get("score").getAsLong());
            return ok;
        });
        harness.routes.put("/score/leaderboard", r -> {
            long mine = scores.get(body(r).get("deviceId").getAsString());
            // Rank is one plus the number of higher scores. With "other" at Long.MAX_VALUE, this
            // device is 2 of 2; once "other" is removed, it is 1 of 1.
            long rank = 1 + scores.values().stream().filter(score -> score > mine).count();
            return new MockResponse().setBody("{\"rank\":" + rank + ",\"of\":" + scores.size() + "}");
        });
        harness.routes.put("/score/user", r -> ok);
        // Fixes ANDROID_ID, so submit and leaderboard bodies carry the same known device id and
        // the lookup in the leaderboard route finds it.
        Settings.Secure.putString(AppHarness.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        CUELightShowFragment screen = start();

        AppHarness.hear("41", 0);
        assertTrue(AppHarness.waitFor(() -> harness.requests.stream().anyMatch(r -> r.getPath().equals("/score/leaderboard")), 3000));
        assertTrue(AppHarness.waitFor(() -> listening(screen), 3000));
        // At rank 2 no winner form is shown, so its submit button is absent from the view.
        assertNull(screen.requireView().findViewById(R.id.cue_trivia_form_submit));

        scores.remove("other");
        AppHarness.hear("41", 0);
        // With only this device left it ranks 1, and the form appears inside the light show's own
        // view.
        assertTrue(AppHarness.waitFor(() -> screen.requireView().findViewById(R.id.cue_trivia_form_submit) != null, 5000));
        View form = screen.requireView();
        assertEquals("Won", ((TextView) form.findViewById(R.id.cue_lightshow_winner_message)).getText().toString());
        TextInputLayout name = form.findViewById(R.id.cue_trivia_form_fullname_layout);
        TextInputLayout email = form.findViewById(R.id.cue_trivia_form_email_layout);
        TextInputLayout phone = form.findViewById(R.id.cue_trivia_form_phone_layout);
        View submit = form.findViewById(R.id.cue_trivia_form_submit);
        CharSequence nameError = screen.getText(R.string.trivia_form_fullname_error);
        CharSequence emailError = screen.getText(R.string.trivia_form_email_error);
        CharSequence phoneError = screen.getText(R.string.trivia_form_phone_error);
        // An empty submit flags all three fields. The errors are compared as one list, in name,
        // email and phone order.
        submit.performClick();
        assertEquals(List.of(nameError, emailError, phoneError), List.of(name.getError(), email.getError(), phone.getError()));

        name.getEditText().setText("Ann Lee");
        email.getEditText().setText("ann@");
        phone.getEditText().setText("phone");
        // A name alone passes. An address without a domain and a phone made of letters still fail.
        submit.performClick();
        assertNull(name.getError());
        assertEquals(List.of(emailError, phoneError), List.of(email.getError(), phone.getError()));

        email.getEditText().setText("ann@example.com");
        phone.getEditText().setText("+1 555 0100");
        submit.performClick();
        // A valid form hides the button. The first recorded request to the user path must carry
        // the three typed values.
        assertTrue(AppHarness.waitFor(() -> !submit.isShown(), 3000));
        JsonObject user = body(harness.requests.stream().filter(r -> r.getPath().equals("/score/user")).findFirst().get());
        assertEquals("Ann Lee", user.get("name").getAsString());
        assertEquals("ann@example.com", user.get("email").getAsString());
        assertEquals("+1 555 0100", user.get("phone").getAsString());

        // A second winning show brings the form back, ready to send.
        AppHarness.hear("41", 0);
        // The same submit view is checked again, so the form must come back shown and accept a
        // click.
        assertTrue(AppHarness.waitFor(submit::isShown, 5000));
        assertTrue(submit.isEnabled());
    }

    @Test
    public void soundStillDownloadingWhenTheShowEndsStaysSilent() throws Exception {
        String slow = "http://localhost:8089/slow.wav";
        // The slow route answers after a one-second delay, longer than the 100 ms between this
        // show's two sound steps.
        harness.routes.put("/slow.wav", r -> AppHarness.file(new File(AppHarness.STUBS, "media/show.wav")).setBodyDelay(1, TimeUnit.SECONDS));
        shows("41", "[{type:7,time:0,color:'#E53935'},{type:10,time:0,url:'" + slow + "'},{type:9,time:100,url:'" + slow + "'}]");
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CUELightShowFragment screen = start();
        AppHarness.hear("41", 0);
        // play returns once the show is over, before the delayed download has finished.
        play(screen, () -> { });
        // The download lands at the path LightShowUtils derives from the URL, so its existence
        // marks the end of the download.
        File sound = new File(LightShowUtils.getFilePath(AppHarness.app(), slow));
        assertTrue(AppHarness.waitFor(sound::exists, 5000));
        // Back from another screen, the light show is handed the finished download again.
        AppHarness.hear("71", 0);
        assertTrue(AppHarness.waitFor(() -> harness.screen() instanceof CUEUpnFragment, 3000));
        harness.controller.get().onBackPressed();
        assertTrue(AppHarness.waitFor(() -> harness.screen() == screen && screen.getView() != null, 3000));
        AppHarness.settle(500);
        // No player was ever created. Neither the end of the show nor the return with a finished
        // download started the sound.
        assertTrue(players.isEmpty());
    }

    @Test
    public void pickedSectionPlaysItsSteps() throws Exception {
        // Each step carries a section: the first colour belongs to B at 0 ms and the second to A
        // at 300 ms. With B picked, only the first colour should be seen.
        shows("41", "[{type:7,time:0,color:'#43A047',section:'B'},{type:7,time:300,color:'#1E88E5',section:'A'},{type:1,time:600,enabled:false}]");
        CUELightShowFragment screen = start();
        // Back from another screen: the light show's view is made anew.
        AppHarness.hear("71", 0);
        assertTrue(AppHarness.waitFor(() -> harness.screen() instanceof CUEUpnFragment, 3000));
        harness.controller.get().onBackPressed();
        assertTrue(AppHarness.waitFor(() -> harness.screen() == screen && screen.getView() != null, 3000));
        View view = screen.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.cue_section_selector).getVisibility());
        RecyclerView list = view.findViewById(R.id.cue_section_selector_list);
        view.findViewById(R.id.cue_section_selector_title).performClick();
        AppHarness.settle(500);
        // Four entries, although the show names only A and B. Position 0 reads A, and position 1
        // is clicked; the store then reports that choice as B.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("A", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        view.findViewById(R.id.cue_section_selector_submit).performClick();
        // The choice is stored through SectionStore, and the selector title also reflects it.
        assertEquals("B", SectionStore.get(AppHarness.app()).getSection());
        assertEquals("Your section: B", ((TextView) view.findViewById(R.id.cue_section_selector_title)).getText().toString());

        AppHarness.hear("41", 0);
        // Only B's colour is collected, so A's step at 300 ms was skipped.
        assertEquals(List.of(Color.parseColor("#43A047")), play(screen, () -> { }));
    }

    private static void touch(View view, int action) {
        // Builds a touch at (1, 1), stamped with the current uptime, so a press and its release
        // are apart by whatever settle runs between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void recordButtonTakesPhotosAndRecordsVideos() throws Exception {
        // Granted before the screen starts, so the permission is already held when the record
        // button is used.
        AppHarness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CUELightShowFragment screen = start();
        View button = screen.requireView().findViewById(R.id.light_show_record);
        ShadowContentResolver resolver = shadowOf(AppHarness.app().getContentResolver());

        // A quick press and release must save a photo: CameraShadow posts a JPEG, and the test
        // waits for an insert into the external images collection.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(AppHarness.waitFor(() -> resolver.getInsertStatements().stream()
                .anyMatch(i -> i.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)), 5000));

        touch(button, MotionEvent.ACTION_DOWN);
        // Holding the button for 2000 ms turns the press into a video recording, during which the
        // camera overlay stays hidden.
        AppHarness.settle(2000);
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.light_show_camera_overlay).getVisibility());
        touch(button, MotionEvent.ACTION_UP);
        // The video must be inserted on the primary external volume with the MP4 MIME type.
        assertTrue(AppHarness.waitFor(() -> resolver.getInsertStatements().stream()
                .anyMatch(i -> i.getUri().equals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                        && "video/mp4".equals(i.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE))), 3000));
        // Once the recording ends, the screen is back to listening.
        assertTrue(listening(screen));
    }
}
