/*
 * Plays a trivia game through the app under Robolectric with shortened timings. A tone at a chosen
 * lateness opens the rules or joins the game, and the tests then check question timing, scoring,
 * the rank title, the contact form, the prize link and the broadcasts to a host app. setUp trims
 * the sample document to one game and routes the score endpoints. start trims the questions and
 * launches the app through the splash activity's next intent, game plays trigger 61 late by a
 * given time, and ended joins so late that the single question is already at its result. The
 * routes read `data`, `game` and `rank` on each request.
 */
package com.selrodor.live.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.selrodor.lightshow.SplashActivity;
import com.selrodor.live.AppHarness;
import com.selrodor.live.CUETriviaBroadcastReceiver;
import com.selrodor.live.R;
import com.selrodor.live.view.ScoreView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A trivia tone runs the rules, the timed questions, the rank, the form and the prize. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads the looper's clock as on a device, so its timeline and its handlers agree.
@Config(instrumentedPackages = "com.selrodor.live")
public class TriviaTest {

    /** Each question: title, 1000 ms more before the first, question, 2000 ms of result. */
    private static final long RULES = 1500, TITLE = 200, QUESTION = 1200, AT_END = RULES + TITLE + 1000 + QUESTION + 1800;
    /**
     * Base of both prize URLs; the tests compare the URL the app opens against it.
     */
    private static final String PRIZE = "http://localhost:8089/media/";

    @Rule
    public final AppHarness harness = new AppHarness();

    /**
     * game is the same object placed in data's triviaGames, so edits to it change the served
     * document.
     */
    private JSONObject data, game;
    /**
     * Body of the leaderboard route; null makes it answer 404. The default, 3 of 10, is a winning
     * rank.
     */
    private String rank = "{\"rank\":3,\"of\":10}";

    @Before
    public void setUp() throws Exception {
        data = new JSONObject(AppHarness.sample());
        // Only the second sample game is kept, in a new triviaGames array, so the app sees one
        // game.
        game = data.getJSONObject("services").getJSONArray("triviaGames").getJSONObject(1);
        data.getJSONObject("services").put("triviaGames", new JSONArray().put(game));
        // The shortened display times match the constants above.
        game.put("rulesDisplayDuration", RULES).put("questionTitleDisplayDuration", TITLE).put("questionDisplayDuration", QUESTION)
                .put("winnerCouponURL", PRIZE + "win.html").put("loserCouponURL", PRIZE + "lose.html");
        // The new first menu text lets start tell this document from one cached earlier.
        data.getJSONArray("menuTexts").put(0, "Trivia test");
        // Short rank query delays and a 1500 ms timeout keep the rank step inside the tests'
        // waits.
        data.put("rankQueryDelayTime", 300).put("rankQueryRetryInterval", 200).put("triviaMaxDelayTime", 100).put("rankerQueryTimeout", 1500);
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(data.toString()));
        // Submit and user get an empty 200, while the leaderboard route reads rank on each
        // request.
        harness.routes.put("/score/submit", r -> new MockResponse());
        harness.routes.put("/score/leaderboard", r -> rank == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(rank));
        harness.routes.put("/score/user", r -> new MockResponse());
        AppHarness.skipOnboarding();
        // A device has an install id; Robolectric's has none.
        Settings.Secure.putString(AppHarness.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private static void await(BooleanSupplier condition, long ms) {
        assertTrue(AppHarness.waitFor(condition, ms));
    }

    /** Starts the app with only the first n questions, and the extras, if any, on its intent. */
    private void start(int n, Intent extras) throws Exception {
        // Keeps the first n questions; n must not exceed the sample's count, or JSONArray.get
        // throws.
        JSONArray all = game.getJSONArray("questions"), kept = new JSONArray();
        for (int i = 0; i < n; i++) {
            kept.put(all.get(i));
        }
        game.put("questions", kept);
        // Runs the splash activity and takes the intent it started, so the main screen launches as
        // it would after the splash.
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        if (extras != null) {
            // Extras such as the loser prize flag are copied onto that intent.
            next.putExtras(extras);
        }
        NavigationView nav = harness.start(next).findViewById(R.id.cue_navigation_view);
        // This document, not one an earlier test left cached, reached the app.
        await(() -> "Trivia test".contentEquals(nav.getMenu().getItem(0).getTitle()), 5000);
    }

    /** The engine hears trigger 61 latency ms late. */
    private CUETriviaGameFragment game(long latency) {
        // The latency tells the app how long ago the tone played, so it joins that far along the
        // timeline.
        AppHarness.hear("61", latency);
        await(() -> harness.screen() instanceof CUETriviaGameFragment, 3000);
        return (CUETriviaGameFragment) harness.screen();
    }

    /** A late tone joins at the result of the only question, so the game ends at once. */
    private CUETriviaGameFragment ended(Intent extras) throws Exception {
        start(1, extras);
        // AT_END = 1500 + 200 + 1000 + 1200 + 1800 = 5700 ms, which is 1800 ms into question 1's
        // 2000 ms result.
        CUETriviaGameFragment f = game(AT_END);
        await(() -> shows(f, R.id.result), 2000);
        return f;
    }

    private static String text(Fragment f, int id) {
        return text(f, id, id);
    }

    private static String text(Fragment f, int parent, int id) {
        // Searches inside parent, because the gap, question and result layouts share child ids
        // such as question_number.
        return ((TextView) f.requireView().findViewById(parent).findViewById(id)).getText().toString();
    }

    private static CardView card(Fragment f, int i) {
        // The cards are the answers layout's children in order; index 2 shows "c.".
        return (CardView) ((ViewGroup) f.requireView().findViewById(R.id.answers)).getChildAt(i);
    }

    private static int score(Fragment f, int parent) {
        // Each section has its own score view, reached through its parent.
        return ((ScoreView) f.requireView().findViewById(parent).findViewById(R.id.score_view)).getScore();
    }

    private static boolean shows(Fragment f, int id) {
        // isShown is true only if the view and all its ancestors are visible.
        return f.requireView().findViewById(id).isShown();
    }

    private static String title(Fragment f) {
        // Waits past the placeholder title starting with Calculating, for up to 4000 ms.
        await(() -> !text(f, R.id.result, R.id.result_title).startsWith("Calculating"), 4000);
        return text(f, R.id.result, R.id.result_title);
    }

    private static void type(Fragment f, String name, String email, String phone) {
        ((TextView) f.requireView().findViewById(R.id.name_input)).setText(name);
        ((TextView) f.requireView().findViewById(R.id.email_input)).setText(email);
        ((TextView) f.requireView().findViewById(R.id.phone_input)).setText(phone);
        // Sets all three fields and then submits, so each call validates the whole form.
        f.requireView().findViewById(R.id.submit_button).performClick();
    }

    private static CharSequence error(Fragment f, int id) {
        // A null error means the field passed.
        return ((TextInputLayout) f.requireView().findViewById(id)).getError();
    }

    private static void awaitButton(Fragment f, int text) {
        // The submit button takes the given text once the form step is done.
        await(() -> f.getString(text).contentEquals(((TextView) f.requireView().findViewById(R.id.submit_button)).getText()), 3000);
    }

    @Test
    public void toneShowsTheRulesAndACountdownShortenedByLatenessThenTheGame() throws Exception {
        // Without these two rule texts, the screen falls back to the app's string resources.
        game.getJSONObject("triviaRules").remove("bodyRight2");
        game.getJSONObject("triviaRules").remove("bodyLeft3");
        start(3, null);
        AppHarness.hear("61", 600);
        await(() -> harness.screen() instanceof CUETriviaInstructionsFragment, 2000);
        Fragment f = harness.screen();
        assertEquals("Answer fast", text(f, R.id.instructionalview_bodyright1));
        assertEquals(f.getString(R.string.trivia_game_instruction_02), text(f, R.id.instructionalview_bodyright2));
        assertEquals(f.getString(R.string.InstructionalViewBodyLeft3), text(f, R.id.instructionalview_bodyleft3));
        int max = ((ProgressBar) f.requireView().findViewById(R.id.instructionalview_progress)).getMax();
        // The progress max is the rules time left: at most 1500 − 600 = 900 ms and above 700 ms,
        // allowing 200 ms for start-up.
        assertTrue("countdown " + max, max <= RULES - 600 && max > RULES - 600 - 200);
        // The game follows within the rest of the rules time.
        await(() -> harness.screen() instanceof CUETriviaGameFragment, RULES);
    }

    @Test
    public void questionsFollowTheTimelineAndOnlyRightAnswersScoreLessWithTime() throws Exception {
        start(3, null);
        // A latency of RULES joins as the rules end, at question 1's title.
        CUETriviaGameFragment f = game(RULES);
        assertEquals("Question 1", text(f, R.id.trivia_question_gap, R.id.question_number));
        assertEquals("Vault", text(f, R.id.trivia_question_gap, R.id.question_title));
        // The question content appears after the 200 ms title.
        await(() -> shows(f, R.id.content_layout), TITLE + 200);
        assertEquals("Question 1", text(f, R.id.question, R.id.question_number));
        assertEquals("How many apparatus do men compete on?", text(f, R.id.question, R.id.question_text));
        assertEquals("c. 6", ((TextView) card(f, 2).findViewById(R.id.cue_trivia_answer_text)).getText().toString());
        // 1000 ms before the first question, then half of its 1200 ms.
        AppHarness.settle(1000 + QUESTION / 2);
        card(f, 2).performClick();
        int first = score(f, R.id.countdown);
        // A right answer at half time scores about half the 1000 maximum, so between 300 and 700.
        assertTrue("score " + first, first > 300 && first < 700);
        await(() -> shows(f, R.id.trivia_question_gap) && "Question 2".equals(text(f, R.id.trivia_question_gap, R.id.question_number)), 4000);
        // The gap shows the running total.
        assertEquals(first, score(f, R.id.trivia_question_gap));
        await(() -> shows(f, R.id.content_layout), TITLE + 200);
        card(f, 0).performClick();
        // Card 0 is wrong for question 2, and the countdown's score view reads 0 for it.
        await(() -> score(f, R.id.countdown) == 0, QUESTION + 200);
        int right = f.getResources().getColor(R.color.trivia_correct_answer), wrong = f.getResources().getColor(R.color.trivia_incorrect_answer);
        // The wrong pick turns the incorrect colour and the right card, 1, turns the correct
        // colour.
        assertEquals(wrong, card(f, 0).getCardBackgroundColor().getDefaultColor());
        assertEquals(right, card(f, 1).getCardBackgroundColor().getDefaultColor());
        // Question 3 goes unanswered.
        await(() -> shows(f, R.id.content_layout) && "Question 3".equals(text(f, R.id.question, R.id.question_number)), 4000);
        await(() -> shows(f, R.id.result), QUESTION + 2500);
        // The total equals the first score, since the wrong and unanswered questions add nothing.
        assertEquals(first, score(f, R.id.countdown));
        await(() -> harness.requests.stream().anyMatch(r -> r.getPath().equals("/score/submit")), 2000);
        // The submitted body carries that total.
        assertTrue(harness.requests.stream().filter(r -> r.getPath().equals("/score/submit")).findFirst().get().getBody().readUtf8().contains("\"score\":" + first));
    }

    @Test
    public void aLateToneJoinsAtTheRightQuestion() throws Exception {
        start(3, null);
        // Past question 1 with its result and half of question 2.
        CUETriviaGameFragment f = game(RULES + TITLE + 1000 + QUESTION + 2000 + TITLE + QUESTION / 2);
        await(() -> shows(f, R.id.content_layout), 1000);
        assertEquals("Question 2", text(f, R.id.question, R.id.question_number));
        assertEquals("What is the highest score on one apparatus called?", text(f, R.id.question, R.id.question_text));
    }

    @Test
    public void aToneAfterTheLastQuestionEndsTheGame() throws Exception {
        start(1, null);
        // 5700 + 1000 = 6700 ms, past 5900 ms, where question 1's result ends.
        CUETriviaGameFragment f = game(AT_END + 1000);
        await(() -> shows(f, R.id.result), 2000);
    }

    @Test
    public void aRankWithinTheWinnersShowsTheWinnerTitleAndRank() throws Exception {
        assertEquals("You are a winner! You ranked 3 of 10 players!", title(ended(null)));
    }

    @Test
    public void aLoserSeesTheLoserTitleAndAPercentageWhenAsked() throws Exception {
        // With triviaPercentage on, rank 4 of 1000 is shown as top 1% after the loser title.
        data.put("triviaPercentage", true);
        rank = "{\"rank\":4,\"of\":1000}";
        assertEquals("Better luck next time! You are in the top 1% of players!", title(ended(null)));
    }

    @Test
    public void noRankShowsTheErrorTitle() throws Exception {
        // The leaderboard answers 404.
        rank = null;
        CUETriviaGameFragment f = ended(null);
        assertEquals(f.getString(R.string.trivia_form_result_title_error), title(f));
    }

    /** The endpoint drops the connection: the game ends with the error message instead of waiting. */
    private void unreachable(String path) throws Exception {
        // The server drops the connection after reading the request, so the call fails with an I/O
        // error rather than a status.
        harness.routes.put(path, r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        CUETriviaGameFragment f = ended(null);
        // The failure shows as a toast with the generic message, within 5000 ms.
        await(() -> f.getString(R.string.cue_generic_error_message).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aScoreThatCannotBeSentShowsTheError() throws Exception {
        unreachable("/score/submit");
    }

    @Test
    public void aRankThatCannotBeFetchedShowsTheError() throws Exception {
        unreachable("/score/leaderboard");
    }

    @Test
    public void theFormRefusesBadFieldsPostsGoodOnesThenOpensTheWinnerPrize() throws Exception {
        CUETriviaGameFragment f = ended(null);
        // Empty fields fail all three checks.
        type(f, "", "", "");
        assertEquals(f.getString(R.string.trivia_form_fullname_error), error(f, R.id.name_layout));
        assertEquals(f.getString(R.string.trivia_form_email_error), error(f, R.id.email_layout));
        assertEquals(f.getString(R.string.trivia_form_phone_error), error(f, R.id.phone_layout));
        // The name passes, but an email with no domain and a phone of letters still fail.
        type(f, "Ann Lee", "ann@", "phone");
        assertNull(error(f, R.id.name_layout));
        assertEquals(f.getString(R.string.trivia_form_email_error), error(f, R.id.email_layout));
        assertEquals(f.getString(R.string.trivia_form_phone_error), error(f, R.id.phone_layout));
        // Valid input posts the form, after which the button offers the prize.
        type(f, "Ann Lee", "ann@example.com", "+1 555 0100");
        awaitButton(f, R.string.trivia_form_result_claim);
        String body = harness.requests.stream().filter(r -> r.getPath().equals("/score/user")).findFirst().get().getBody().readUtf8();
        // The user post holds the three fields in this order.
        assertTrue(body, body.contains("\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"phone\":\"+1 555 0100\""));
        // Claiming opens the winner URL and returns to the light show.
        f.requireView().findViewById(R.id.submit_button).performClick();
        assertEquals(PRIZE + "win.html", shadowOf(harness.controller.get()).getNextStartedActivity().getDataString());
        await(() -> harness.screen() instanceof CUELightShowFragment, 500);
    }

    @Test
    public void aLoserPrizeIgnoredByTheArgumentsOnlyCloses() throws Exception {
        // Rank 7 of 10 loses.
        rank = "{\"rank\":7,\"of\":10}";
        CUETriviaGameFragment f = ended(new Intent().putExtra(CUETriviaGameFragment.ARG_IGNORE_TRIVIA_LOSER_PRIZE, true));
        type(f, "Ann Lee", "ann@example.com", "5550100");
        // With the loser prize ignored, the button reads continue, and pressing it closes without
        // starting any activity.
        awaitButton(f, R.string.trivia_form_result_continue);
        f.requireView().findViewById(R.id.submit_button).performClick();
        await(() -> harness.screen() instanceof CUELightShowFragment, 500);
        assertNull(shadowOf(harness.controller.get()).getNextStartedActivity());
    }

    @Test
    public void theHostAppHearsCompletionAndCancel() throws Exception {
        List<String> heard = new ArrayList<>();
        // The receiver is registered for both actions before the game starts, so neither broadcast
        // is missed.
        IntentFilter filter = new IntentFilter(CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE);
        filter.addAction(CUETriviaBroadcastReceiver.ACTION_TRIVIA_CANCELED);
        LocalBroadcastManager.getInstance(AppHarness.app()).registerReceiver(new CUETriviaBroadcastReceiver() {
            @Override
            public void onTriviaComplete(int score, int maxScore) {
                heard.add(score + "/" + maxScore);
            }

            @Override
            public void onTriviaCanceled() {
                heard.add("canceled");
            }
        }, filter);
        start(1, null);
        // Joins question 1 just after it appeared and answers it right once its timer runs.
        CUETriviaGameFragment f = game(RULES + TITLE + 100);
        await(() -> shows(f, R.id.content_layout), 1000);
        // RULES + TITLE + 100 joined 100 ms into the 1000 ms wait, so 1100 ms more lands 200 ms
        // into the question.
        AppHarness.settle(1100);
        card(f, 2).performClick();
        int score = score(f, R.id.countdown);
        assertTrue(score > 0);
        // Completion arrives after the result; one question gives a maximum of 1000.
        await(() -> !heard.isEmpty(), QUESTION + 2500);
        assertEquals(List.of(score + "/1000"), heard);
        // Closing the finished game broadcasts cancel and returns to the light show.
        f.requireView().findViewById(R.id.close_button).performClick();
        await(() -> heard.size() == 2, 500);
        assertEquals(List.of(score + "/1000", "canceled"), heard);
        assertTrue(harness.screen() instanceof CUELightShowFragment);
    }
}
