/*
 * Runs a timed trivia game kept in step with a detected tone: the first matching game fixes a
 * timeline origin, and each phase (title gap, question, 2000 ms answer result) is scheduled from
 * elapsed wall-clock time, so a device that joins late skips ahead. Deferred steps go through one
 * main-looper Handler. QuestionCountDownTimer ticks update score and progress until its finish
 * scores the answer and posts the next question. After the last question the total goes to
 * ScoreViewModel, whose LiveData results set the winner and drive a form button that first submits
 * contact details, then opens a prize URL or leaves.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.live.R;
import com.selrodor.live.TriviaGameListener;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.trivia.Question;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.ScoreViewModel;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import analytics.Analytics;

import databinding.TriviaCountdownBinding;
import databinding.TriviaFormBinding;
import databinding.TriviaGameBinding;
import databinding.TriviaQuestionBinding;
import databinding.TriviaQuestionGapBinding;

import animation.TextAnimator;

import app.cue.content.FlashController;
import app.cue.content.TriggerUtils;
import app.cue.content.TriviaUtils;
import app.cue.content.LightShowUtils;
import app.cue.content.VolumeUtils;

import graphics.DrawableTint;

/**
 * Instances come from Companion.newInstance, which requires the tone argument; the game itself
 * starts only when CUE data with a matching trivia game arrives while the fragment is visible.
 */
@Keep
public final class CUETriviaGameFragment extends BaseCueFragment {
    private static final String TAG = "CUETriviaGameFragment";
    private static final int INVALID_QUESTION_NUMBER = -1;
    /**
     * Tick period in milliseconds for both the question countdown and the loading countdown.
     */
    private static final int COUNT_DOWN_INTERVAL = 5;
    /**
     * Sentinel meaning no answer has been tapped; while it holds, the question score keeps
     * decaying with the time left.
     */
    private static final int NOT_SELECTED_ANSWER = -1;
    /**
     * Cycle length of the loading-dots animation, which gives 0 to 3 dots.
     */
    private static final int DOTS_NUMBER = 4;
    /**
     * Milliseconds each dot count stays on screen during the loading timer.
     */
    private static final int LOADING_RESULT_INTERVAL = 500;
    /**
     * Time-left thresholds in descending order, in milliseconds; mNextVibration walks them so each
     * fires at most once per question.
     */
    private static final int[] VIBRATION_TIMEOUTS = new int[]{3000, 2000, 1000};
    private static final int ENDING_STROBE_PERIOD = 50;
    /**
     * Serves both as the time-left threshold that starts the closing strobe and as the strobe's
     * length, so the strobe runs to the end of the question.
     */
    private static final int ENDING_ANSWER_TIMEOUT = 3000;
    /**
     * Boolean argument keys read through SupportFragmentUtils.findExtraInBundle; true drops the
     * matching coupon URL from the button wording and from gotoPrize.
     */
    public static final String ARG_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";
    public static final String ARG_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";
    /**
     * Used as both max and progress so the countdown bar shows full once the game is over.
     */
    private static final int DUMB_COUNT_DOWN_PROGRESS = 10;
    /**
     * Fraction of a question run passed to the bar as its expiring timeout.
     */
    public static final double COUNT_DOWN_EXPIRING_SECTION = 0.75d;
    private static final boolean DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE = false;
    private static final boolean DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE = false;
    @Nullable
    private TriviaGameListener mListener;
    private CUEData mCueData;
    private TriviaGame mTriviaGame;
    /**
     * Together with mStartDelay this fixes the timeline origin: elapsed game time is now minus
     * mTriggerTime minus mStartDelay.
     */
    private long mTriggerTime;
    /**
     * Points the current question is worth; it decays while unanswered and freezes once an answer
     * is picked.
     */
    private int mQuestionScore;
    private int mTotalScore;
    /**
     * Set once the closing strobe has started so it starts only once per question; cleared in
     * nextQuestion.
     */
    private boolean mEnding;
    private ScoreViewModel mScoreViewModel;
    /**
     * Null while the score result is still being calculated, then the outcome reported by the
     * score observer.
     */
    private Boolean mWinner;
    /**
     * Per-question maximum; replaced by TriviaUtils.getTriviaScore in startGame.
     */
    private int mQuestionMaxScore = 1000;
    /**
     * Empty until onViewCreated loads the titles; showGapLayout falls back to the generic title
     * for indices past the end.
     */
    private String[] mQuestionTitles = new String[0];
    /**
     * True once the form LiveData reports a submission; it switches the button from submitting to
     * gotoPrize.
     */
    private boolean mSubmitted;
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mLoadingTimer;
    private long mStartDelay;
    /**
     * Index into VIBRATION_TIMEOUTS of the next threshold to fire; reset for each question in
     * nextQuestion.
     */
    private int mNextVibration;
    //Audio
    private int mPreviousVolume = -1;
    private int mSelectedAnswer = NOT_SELECTED_ANSWER;
    private int mCurrentQuestion = INVALID_QUESTION_NUMBER;
    /**
     * Single queue for every deferred game step, so removeCallbacksAndMessages(null) in onDetach
     * cancels all pending ones at once.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads mCurrentQuestion when it runs, not when it is posted, so it advances from whatever
     * question is current at that moment.
     */
    private final Runnable mNextQuestionTask = () -> {
        CUETriviaGameFragment.this.nextQuestion(mCurrentQuestion + 1);
    };
    public static final Companion Companion = new Companion();
    private TriviaGameBinding binding;
    /**
     * Receives the ranked score result; a null result shows a generic error and leaves mWinner
     * null, so the button stays in its calculating state.
     */
    private final Observer<ScoreRepository.Results> mWinnerObserver = (result) -> {
        if (result == null) {
            Log.w(TAG, "score result null");
            this.displayErrorMessage(this.getString(R.string.cue_generic_error_message));
        } else {
            this.mWinner = result.isWinner();
            String resultTitle;
            if (this.mWinner) {
                //noinspection ConstantConditions
                resultTitle = this.mTriviaGame.getResultViewTitleWinner();
            } else {
                //noinspection ConstantConditions
                resultTitle = this.mTriviaGame.getResultViewTitleLoser();
            }

            // The rank from the result is folded into the outcome-specific title by
            // TriviaUtils.buildResultTitle.
            this.binding.triviaQuestion.result.resultTitle.setText(TriviaUtils.buildResultTitle(this.requireContext(), this.mCueData, resultTitle, result.getRank()));
            this.refreshFormButtonText();
            this.binding.triviaQuestion.result.loadingMessage.setVisibility(View.GONE);
            this.binding.triviaQuestion.result.loadingDots.setVisibility(View.GONE);
        }
    };
    /**
     * Re-enables the submit button that submitForm disabled, and treats a null value as not
     * submitted.
     */
    private final Observer<Boolean> mFormDataObserver = (submitted) -> {
        this.binding.triviaQuestion.result.form.submitButton.setEnabled(true);
        this.mSubmitted = submitted == null ? false : submitted;
        this.refreshFormButtonText();
    };

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    public boolean onBackPressed() {
        this.goBack();
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // May be null when no host implements TriviaGameListener; each use below checks it for
        // null first.
        this.mListener = SupportFragmentUtils.getOptionalListener(this, TriviaGameListener.class);
    }

    @Override
    public void onDetach() {
        this.mListener = null;
        this.mTriviaGame = null;
        this.mMainHandler.removeCallbacksAndMessages(null);
        final ScoreViewModel scoreViewModel = this.mScoreViewModel;
        if (scoreViewModel != null) {
            scoreViewModel.stopHandler();
        }
        FlashController.stop();
        this.resetCountDown();
        this.resetLoadingTimes();
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Hands back the value saved in onResume.
        this.mPreviousVolume = VolumeUtils.setMusicVolume(this.requireContext(), this.mPreviousVolume);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mPreviousVolume = VolumeUtils.normalizeMusicVolume(this.requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.binding = TriviaGameBinding.inflate(this.getLayoutInflater(), container, false);
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // showGapLayout indexes this array for the per-question titles.
        this.mQuestionTitles = this.getResources().getStringArray(R.array.trivia_question_titles);
        this.initViewModelAndObservers();
        this.setupListeners();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProvider scoped to this fragment returns the same ScoreViewModel that
        // initViewModelAndObservers already obtained, so this binds the same LiveData again
        // through LiveDataUtils.reObserve.
        final ScoreViewModel scoreViewModel = new ViewModelProvider(this).get(ScoreViewModel.class);
        this.mScoreViewModel = scoreViewModel;
        if(scoreViewModel != null) {
            LiveDataUtils.reObserve(scoreViewModel.getScoreResult(), this, this.mWinnerObserver);
            LiveDataUtils.reObserve(scoreViewModel.getFormResult(), this, this.mFormDataObserver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final ScoreViewModel scoreViewModel = this.mScoreViewModel;
        if (scoreViewModel != null) {
            // Paired with stopHandler in onDetach.
            scoreViewModel.startHandler();
        }
    }

    private void initViewModelAndObservers() {
        final ScoreViewModel scoreViewModel = new ViewModelProvider(this).get(ScoreViewModel.class);
        this.mScoreViewModel = scoreViewModel;
        if (scoreViewModel != null) {
            LiveDataUtils.reObserve(scoreViewModel.getScoreResult(), this, this.mWinnerObserver);
            LiveDataUtils.reObserve(scoreViewModel.getFormResult(), this, this.mFormDataObserver);
        }
    }

    /**
     * Chooses the button label from the state (calculating, won, lost) and whether the form was
     * sent; a prize counts only if its URL exists and its ignore argument is not set. For losers
     * and while calculating, claim wording needs both winner and loser prizes. Example: lost,
     * submitted, winner URL set, loser URL null gives trivia_form_result_continue.
     */
    private int getResultMessage(boolean submitted, Boolean winner) {
        String winnerCouponURL = this.mTriviaGame != null ? this.mTriviaGame.getWinnerCouponURL() : null;
        String couponURL = this.mTriviaGame != null ? this.mTriviaGame.getLoserCouponURL() : null;
        boolean calculating = winner == null;
        boolean win = winner != null ? (boolean) winner : false;
        boolean winPrize = winnerCouponURL != null && !this.ignoreWinnerPrize();
        boolean losePrize = couponURL != null && !this.ignoreLoserPrize();
        return calculating && !submitted ? (winPrize && losePrize ? R.string.trivia_form_result_submit_and_claim : R.string.trivia_form_result_submit) :
                (calculating ? R.string.trivia_form_result_submitted :
                (win && !submitted ? (winPrize ? R.string.trivia_form_result_submit_and_claim : R.string.trivia_form_result_submit) :
                        (win ? (winPrize ? R.string.trivia_form_result_claim : R.string.trivia_form_result_continue) :
                                (!submitted ? (winPrize && losePrize ? R.string.trivia_form_result_submit_and_claim : R.string.trivia_form_result_submit) :
                                        (winPrize && losePrize ? R.string.trivia_form_result_claim : R.string.trivia_form_result_continue)))));
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        // Without services nothing is cached, so mCueData keeps its previous value.
        CUEServices services = cueData.getServices();
        if (services != null) {
            List<TriviaGame> games = services.getTriviaGames();
            this.mCueData = cueData;
            // A game starts only while the fragment is visible and none is running; later updates
            // just refresh mCueData.
            if (this.isVisible() && this.mTriviaGame == null) {
                CUETone tone = this.getTone();
                if (games != null) {
                    Iterator<TriviaGame> iterator = games.iterator();

                    TriviaGame game;
                    // Walks the list to the first game whose trigger matches the detected tone; if
                    // none matches, the method returns without starting anything.
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        game = iterator.next();
                    } while (!TriggerUtils.INSTANCE.matchesTone(game, tone));

                    String toneTime = tone.getTrigger();
                    long expectedTime = TriggerUtils.getTriggerTime(game, toneTime, tone.getDetectionLatency());
                    // Example: rules lasting 10000 ms and an expected time of 3000 ms give a delay
                    // of 7000, so elapsed game time is now minus the tone timestamp minus 7000.
                    long delay = game.getRulesDisplayDuration() - expectedTime;
                    this.startGame(game, tone.getTimestamp(), delay);
                }
            }
        }
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    /**
     * Resets all per-game state before scheduling, since scheduleInitQuestion measures elapsed
     * time from the trigger time and delay stored here.
     */
    private void startGame(TriviaGame game, long triggerTime, long delay) {
        Log.d("CUETriviaGameFragment", "now = " + System.currentTimeMillis());
        Log.d("CUETriviaGameFragment", "trigger time = " + triggerTime);
        Log.d("CUETriviaGameFragment", "delay = " + delay);
        this.mTriviaGame = game;
        this.mTriggerTime = triggerTime;
        this.mStartDelay = delay;

        this.mQuestionMaxScore = TriviaUtils.getTriviaScore(game);
        this.mCurrentQuestion = INVALID_QUESTION_NUMBER;
        this.mSelectedAnswer = NOT_SELECTED_ANSWER;
        this.mTotalScore = 0;
        this.initColors();
        this.prepareGap();
        this.scheduleInitQuestion();
    }

    /**
     * Runs from mNextQuestionTask after each answer result; question 0 is placed by
     * scheduleInitQuestion instead. It resets per-question state, then either ends the game or
     * shows the title gap and schedules the question against the timeline.
     */
    private void nextQuestion(int questionNumber) {
        if(!this.isAdded()) {
            return;
        } else {
            this.initCountDownColors();

            this.mNextVibration = 0;
            this.mEnding = false;
            this.mSelectedAnswer = NOT_SELECTED_ANSWER;
            this.mCurrentQuestion = questionNumber;
            // The question starts at full value; updateQuestionProgress lowers it as time runs.
            this.mQuestionScore = this.mQuestionMaxScore;

            final TriviaGame game = this.mTriviaGame;
            if (this.mCurrentQuestion >= game.getQuestions().size()) {
                this.finishGame();
            } else {
                this.showGapLayout();
                this.scheduleSponsorView(this.mCurrentQuestion);
            }
        }
    }

    private void onCorrectAnswer() {
        CUEData cueData = this.mCueData;
        // The torch follows the data flag, but the flash effect plays either way.
        if (!cueData.getDisableTriviaFlash()) {
            this.getCameraController().turnOnTorch();
        }

        FlashController.playEffect(3, false);
    }

    private void onIncorrectAnswer() {
        CUEData cueData = this.mCueData;
        if (!cueData.getDisableTriviaFlash()) {
            this.getCameraController().turnOffTorch();
        }

        FlashController.playEffect(4, false);
    }

    /**
     * Switches to the result view, freezes the countdown bar full, submits the total and starts
     * the loading timer that animates while the rank is fetched; the winner observer later
     * replaces the calculating title.
     */
    private void finishGame() {
        final TriviaGameBinding binding = this.binding;
        TriviaQuestionBinding triviaQuestion = binding.triviaQuestion;
        if(!this.isAdded()) {
            return;
        } else {
            triviaQuestion.question.getRoot().setVisibility(View.GONE);
            triviaQuestion.result.getRoot().setVisibility(View.VISIBLE);
            this.getCameraController().reset();
            this.getCameraController().turnOffTorch();

            triviaQuestion.countdown.progressBar.disableTimeExpiring();
            this.refreshFormButtonText();
            // The tips array must not be empty, since Random.nextInt(0) throws.
            Random random = new Random(System.currentTimeMillis());
            final String[] tipStringIds = getResources().getStringArray(R.array.trivia_loading_messages);
            final String message = tipStringIds[random.nextInt(tipStringIds.length)];

            triviaQuestion.result.loadingMessage.setText(message);
            triviaQuestion.result.loadingMessage.setVisibility(View.VISIBLE);
            triviaQuestion.result.loadingDots.setVisibility(View.VISIBLE);

            triviaQuestion.countdown.progressBar.setMax(DUMB_COUNT_DOWN_PROGRESS);
            triviaQuestion.countdown.progressBar.setProgress(DUMB_COUNT_DOWN_PROGRESS);
            // Cancels any question countdown still held so no late tick or finish runs after the
            // game has ended.
            this.resetCountDown();
            triviaQuestion.countdown.scoreView.setScore(this.mTotalScore);
            TextView resultTitle = triviaQuestion.result.resultTitle;
            //noinspection ConstantConditions
            resultTitle.setText(this.mTriviaGame.getResultViewTitleCalculating());
            CUETone tone = this.getTone();
            int toneId = tone.getId();
            // A tone id of 0 is sent as the defaultWatermark flag.
            boolean defaultWatermark = toneId == 0;
            //noinspection ConstantConditions
            this.mScoreViewModel.submitTrivia(this.mCueData, this.mTriviaGame.getService(), defaultWatermark, this.mTotalScore, this.mTriviaGame.getNumberOfWinners());
            triviaQuestion.result.form.formGroup.setVisibility(View.VISIBLE);
            triviaQuestion.result.hyperLink.setVisibility(View.VISIBLE);
            triviaQuestion.result.hyperLink.setMovementMethod(LinkMovementMethod.getInstance());
            TextView hyperLink = triviaQuestion.result.hyperLink;
            hyperLink.setText(Html.fromHtml(this.mCueData.getTriviaHyperLinkText()));
            TextAnimator.pulse(hyperLink);
            // The broadcast carries the total and the maximum possible score from getMaxScore.
            this.sendCompletedBroadcast();
            this.startLoadingTimer();
            return;
        }
    }

    /**
     * Shows the between-questions view for mCurrentQuestion with the running total and hides the
     * question content.
     */
    private TriviaQuestionGapBinding showGapLayout() {
        final TriviaGameBinding binding = this.binding;
        TriviaQuestionGapBinding gap = binding.triviaQuestionGap;
        if(!this.isAdded()) {
            return gap;
        } else {
            gap.scoreView.setScore(this.mTotalScore);
            String gapTitle = this.getString(R.string.trivia_question_number_template, this.mCurrentQuestion + 1);
            gap.questionNumber.setText(gapTitle);
            // Example: with three titles in the array, question index 3 falls back to
            // trivia_question_title_more.
            String title = this.mCurrentQuestion < this.mQuestionTitles.length ?
                this.mQuestionTitles[this.mCurrentQuestion] : this.getString(R.string.trivia_question_title_more);
            gap.questionTitle.setText(title);
            this.binding.triviaQuestion.contentLayout.setVisibility(View.GONE);
            gap.gapLayout.setVisibility(View.VISIBLE);
            return gap;
        }
    }

    /**
     * isRunning always returns true here, so every exit, including one after opening the prize,
     * broadcasts a cancel. It pops down to and including the first back-stack entry, so at least
     * one entry must exist, and it runs the pop at once.
     */
    private void goBack() {
        if (this.isRunning()) {
           this.sendCancelBroadcast();
        }

        final FragmentManager fm = this.requireFragmentManager();
        final FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
        fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.executePendingTransactions();
    }

    /**
     * Nulling the field also makes later answer taps be ignored, since the answer listener checks
     * it for null.
     */
    private void resetCountDown() {
        if (this.mCountDownTimer != null) {
            this.mCountDownTimer.cancel();
        }

        this.mCountDownTimer = null;
    }

    private void resetLoadingTimes() {
        if (this.mLoadingTimer != null) {
            this.mLoadingTimer.cancel();
        }

        this.mLoadingTimer = null;
    }

    /**
     * Does nothing until the score result has set mWinner. The URL is the winner or loser coupon
     * unless the matching ignore argument is set; with no URL the fragment just leaves, and the
     * listener hears of the outcome only when a prize page is opened.
     */
    private void gotoPrize() {
        if(this.mWinner == null) {
            return;
        }

        if(!this.isAdded()) {
            return;
        }

        boolean isWinner = this.mWinner != null ?  this.mWinner : false;
        String url = isWinner
                ? (this.ignoreWinnerPrize() || this.mTriviaGame == null ? null : this.mTriviaGame.getWinnerCouponURL())
                : (this.ignoreLoserPrize() || this.mTriviaGame == null ? null : this.mTriviaGame.getLoserCouponURL());
            if (url == null) {
                this.goBack();
            } else {
                TriviaUtils.openPrizeUrl(this.requireContext(), url);
                final TriviaGameListener listener = this.mListener;
                if (listener != null) {
                    listener.onTriviaGameEnded(isWinner);
                }

                this.goBack();
            }

    }

    /**
     * False unless the bundle that findExtraInBundle returns holds this key set to true.
     */
    private boolean ignoreWinnerPrize() {
        Bundle extra = SupportFragmentUtils.findExtraInBundle(this, "arg:ignore_trivia_winner_prize");
        if (extra == null) {
            return DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE;
        } else {
            return extra.getBoolean("arg:ignore_trivia_winner_prize", DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE);
        }
    }

    private boolean ignoreLoserPrize() {
        Bundle extra = SupportFragmentUtils.findExtraInBundle(this, "arg:ignore_trivia_loser_prize");
        if (extra == null) {
            return DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE;
        } else {
            return extra.getBoolean("arg:ignore_trivia_loser_prize", DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE);
        }
    }

    /**
     * Example: 1000 points per question over 10 questions gives 10000.
     */
    private int getMaxScore() {
        return mQuestionMaxScore * mTriviaGame.getQuestions().size();
    }

    /**
     * Linear decay with the time left while no answer is picked; once one is picked the last value
     * is kept. Example: max 1000 with 6000 of 8000 ms left gives 750, and the int cast truncates,
     * so 7999 of 8000 gives 999.
     */
    private int calculateQuestionScore(long remaining, long totalDuration) {
        if (this.mSelectedAnswer == NOT_SELECTED_ANSWER) {
            this.mQuestionScore = (int) ((float) this.mQuestionMaxScore * remaining / totalDuration);
        }
        return mQuestionScore;
    }

    /**
     * Checks all three fields, each setting or clearing its own error, so every problem shows in
     * one pass. The name must be non-empty; email and phone must also match the
     * android.util.Patterns formats. Only when all pass does it submit and disable the button
     * until mFormDataObserver re-enables it.
     */
    private TriviaFormBinding submitForm() {
        final TriviaGameBinding binding = this.binding;
        final TriviaFormBinding form = binding.triviaQuestion.result.form;
        String name = String.valueOf(form.nameInput.getText());
        String email = String.valueOf(form.emailInput.getText());
        String phone = String.valueOf(form.phoneInput.getText());
        boolean result = true;
        if(TextUtils.isEmpty(name)) {
            form.nameLayout.setError(this.getText(R.string.trivia_form_fullname_error));
            result = false;
        } else {
            form.nameLayout.setError(null);
            form.nameLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            form.emailLayout.setError(this.getText(R.string.trivia_form_email_error));
            result = false;
        } else {
            form.emailLayout.setError(null);
            form.emailLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(phone) || !android.util.Patterns.PHONE.matcher(phone).matches()) {
            form.phoneLayout.setError(this.getText(R.string.trivia_form_phone_error));
            result = false;
        } else {
            form.phoneLayout.setError(null);
            form.phoneLayout.setErrorEnabled(false);
        }

        if (result) {
            final ScoreViewModel scoreViewModel = this.mScoreViewModel;
            //noinspection ConstantConditions
            scoreViewModel.submitForm(this.mTriviaGame.getService(), name, email, phone);
            form.submitButton.setEnabled(false);
        }

        return form;
    }

    private void prepareGap() {
        TriviaGame game = this.mTriviaGame;
        if(game!= null) {
            String url = game.getSponsorImageURL();
            if(url != null) {
                this.binding.triviaQuestionGap.sponsorImage.setImageURI(url);
            }
        }
    }

    /**
     * Places question questionNum at its planned time: one title gap for each question up to and
     * including this one, one full question and one 2000 ms result for each earlier question, and
     * a single extra 1000 ms because question 0's timer starts a second late.
     */
    private void scheduleSponsorView(int questionNum) {
        long title = this.mTriviaGame.getQuestionTitleDisplayDuration();
        long question = (long) questionNum * this.mTriviaGame.getQuestionDisplayDuration();
        long answer = (long) questionNum * 2000L;
        long transition = questionNum > 0 ? 1000L : 0L;
        long required = title * (long) (questionNum + 1);
        long now = System.currentTimeMillis();
        long realDelay = now - this.mTriggerTime - this.mStartDelay;
        // Example: title 4000, question 8000 and questionNum 1 give 8000 + 8000 + 2000 + 1000 =
        // 19000.
        long scheduledDelay = required + question + answer + transition;
        long sponsorViewDelay = realDelay - scheduledDelay;

        Log.d("CUETriviaGameFragment", "Sponsor view delay: "  + sponsorViewDelay);

        // sponsorViewDelay is negative while the device is ahead of the timeline, and its negation
        // is the wait; in the example, an elapsed 17000 gives a wait of 2000 ms. A device behind
        // the timeline shows the question at once.
        this.mMainHandler.postDelayed(() -> this.showQuestion((int) this.mTriviaGame.getQuestionDisplayDuration()), Math.max(0L, -sponsorViewDelay));
    }

    /**
     * Places the device on the timeline from elapsed time alone, whether it starts on time or
     * joins mid-game.
     */
    private void scheduleInitQuestion() {
        final long required = this.mTriviaGame.getQuestionTitleDisplayDuration();
        final long questionDuration = this.mTriviaGame.getQuestionDisplayDuration();
        this.mCurrentQuestion = 0;
        final long questionDelay = System.currentTimeMillis() - this.mTriggerTime - this.mStartDelay;
        // Still inside question 0's title gap, so wait out the rest: elapsed 1500 of a 4000 title
        // waits 2500. A negative elapsed time, from a start still in the future, lengthens the
        // wait.
        if (questionDelay < required) {
            this.showGapLayout();
            Log.d("CUETriviaGameFragment", "Start from beginning: " + questionDelay);
            this.mMainHandler.postDelayed(() -> {
                this.showQuestion((int) questionDuration);
            }
                    , Math.abs(questionDelay - required));
        } else {
            Log.d("CUETriviaGameFragment", "Skip initial question delay: " + questionDelay);
            // Fast-forward through the already elapsed gap, question and result phases
            long time = questionDelay;
            // Example with title 4000 and question 8000: elapsed 6000 leaves 2000 after the title
            // and 1000 after question 0's extra second, so question 0 shows with 8000 - 1000 -
            // 1000 = 6000 ms and ends at the planned 13000.
            while (time > 0L) {
                if (time <= required) {
                    Log.d("CUETriviaGameFragment", "Sponsor view for question: " + this.mCurrentQuestion);
                    this.showGapLayout();
                    this.mMainHandler.postDelayed(() -> {
                        this.showQuestion((int) questionDuration);
                    }
                            , required - time);
                    return;
                }

                time -= required;
                if (this.mCurrentQuestion == 0) {
                    time -= 1000L;
                }

                Log.d("CUETriviaGameFragment", "Skip sponsor view: " + time);
                if (time <= questionDuration) {
                    Log.d(TAG, "Show question: " + this.mCurrentQuestion + " for " + (questionDuration - time));
                    // showQuestion waits 1000 ms again before question 0's timer, so that wait is
                    // taken off its time.
                    this.showQuestion((int) (questionDuration - time - (this.mCurrentQuestion == 0 ? 1000L : 0L)));
                    return;
                }

                time -= questionDuration;
                Log.d(TAG, "Skip question " + this.mCurrentQuestion + ": " + time);
                // Inside the 2000 ms result window: nothing has been selected, so the answer is
                // scored and the next question follows after what is left of the window.
                if (time > 2000L) {
                    time -= 2000L;
                } else {
                    Log.d(TAG, "Show question " + this.mCurrentQuestion + " result: " + (2000L - time));
                    this.onQuestionTimeout(2000L - time);
                    return;
                }

                Log.d(TAG, "Skip question " + this.mCurrentQuestion + " result: " + time);
                // The whole cycle for this question has already passed, so the same subtraction is
                // repeated for the next question index; past the last question the game has ended.
                ++this.mCurrentQuestion;
                if (this.mCurrentQuestion >= this.mTriviaGame.getQuestions().size()) {
                    this.finishGame();
                    return;
                }
            }

        }
    }

    /**
     * Ends one question: it compares the chosen answer with the correct one, adds the frozen
     * question score only on a match, marks the result and posts the next question after delay.
     * The delay is 2000 ms from the timer, or the rest of the result window when fast-forwarding.
     */
    final TriviaCountdownBinding onQuestionTimeout(final long delay) {
        final TriviaGameBinding binding = this.binding;
        final TriviaCountdownBinding countdown = binding.triviaQuestion.countdown;
        if(!this.isAdded()) {
            return countdown;
        } else {
            getCameraController().reset();
            TriviaGame game = this.mTriviaGame;
            List<Question> questions = game.getQuestions();
            if (this.mCurrentQuestion >= questions.size()) {
                this.finishGame();
            } else {
                // The bar is shown full at the end of every question, whatever the last tick
                // reached.
                countdown.progressBar.setProgress(countdown.progressBar.getMax());
                final int correct = questions.get(this.mCurrentQuestion).getCorrectAnswer();

                if (correct != this.mSelectedAnswer) {
                    this.onIncorrectAnswer();
                    countdown.scoreView.setScore(0);
                } else {
                    this.mTotalScore += this.mQuestionScore;
                    this.onCorrectAnswer();
                }

                this.mQuestionScore = this.mQuestionMaxScore;

                this.binding.triviaQuestion.question.answers.showResult(this.mSelectedAnswer, correct);

                this.mMainHandler.postDelayed(this.mNextQuestionTask, delay);
            }

            return countdown;
        }
    }

    /**
     * Called on every QuestionCountDownTimer tick with the time left and the full question length.
     */
    final TriviaQuestionBinding updateQuestionProgress(long left, long duration) {
        final TriviaGameBinding binding = this.binding;

        TriviaQuestionBinding questionBinding = binding.triviaQuestion;
        if(!this.isAdded()) {
            return questionBinding;
        } else {
            this.mQuestionScore = calculateQuestionScore(left, duration);
            // The bar's max is the full question length, so a shortened late-join countdown still
            // fills it to the end.
            questionBinding.countdown.progressBar.setProgress((int) (duration - left));

            // One threshold fires per tick; if the timer starts with less time left than several
            // thresholds, those fire on successive ticks.
            if (mNextVibration < VIBRATION_TIMEOUTS.length
                    && VIBRATION_TIMEOUTS[mNextVibration] >= left) {
                LightShowUtils.vibrate(requireContext());
                mNextVibration++;
            }

            if (ENDING_ANSWER_TIMEOUT >= left && !this.mEnding) {
                onTimeExpiring();
            }

            // Once an answer is picked, the score view keeps the value it had at selection time.
            if (this.mSelectedAnswer == NOT_SELECTED_ANSWER) {
                questionBinding.countdown.scoreView.setScore(this.mQuestionScore);
            }

            return questionBinding;
        }
    }

    /**
     * Fills in mCurrentQuestion and starts its countdown for duration ms, which can be shorter
     * than the full question after a late join; the bar starts at the full length minus duration.
     */
    private TriviaQuestionBinding showQuestion(int duration) {
        final TriviaGameBinding binding = this.binding;
        TriviaQuestionBinding questionBinding = binding.triviaQuestion;
        if(!this.isAdded()) {
            return questionBinding;
        } else {
            final TriviaGame game = this.mTriviaGame;
            Question question = game.getQuestions().get(this.mCurrentQuestion);

            int timeout = (int) game.getQuestionDisplayDuration();
            questionBinding.countdown.progressBar.setMax(timeout);
            // Example: an 8000 ms run gives an expiring timeout of 6000.
            questionBinding.countdown.progressBar.setTimeExpiringTimeout((int) (duration * COUNT_DOWN_EXPIRING_SECTION) );
            questionBinding.countdown.progressBar.setProgress(timeout - duration);
            questionBinding.countdown.progressBar.setSecondaryProgress(timeout);

            String questionNumber = this.getString(R.string.trivia_question_number_template, this.mCurrentQuestion + 1);
            questionBinding.question.questionNumber.setText(questionNumber);
            questionBinding.question.questionText.setText(question.getQuestion());
            questionBinding.question.answers.setAnswers(question.getAnswers());
            questionBinding.contentLayout.setVisibility(View.VISIBLE);

            this.binding.triviaQuestionGap.gapLayout.setVisibility(View.GONE);
            // Question 0 gets an extra 1000 ms before its timer, the same second that the
            // scheduling code adds to the timeline.
            if (this.mCurrentQuestion == 0) {
                this.mMainHandler.postDelayed(() -> {
                    this.launchQuestionTimer(duration);
                }, 1000L);
            } else {
                this.launchQuestionTimer(duration);
            }
            return questionBinding;
        }
    }

    /**
     * Missing CUE data is only logged to analytics; the torch step is skipped then, but the flash
     * effect and the countdown still start.
     */
    private void launchQuestionTimer(int duration) {
        if (this.mCueData == null) {
            Analytics.log(this.requireContext(),"Trivia: CUEData is not ready yet");
        }

        if (this.mCueData != null) {
            if(!mCueData.getDisableTriviaFlash()) {
                this.getCameraController().turnOnTorch();
            }
        }
        FlashController.playEffect(2, true);
        this.startCountDown(duration);
    }

    /**
     * Strobes the torch for the last 3000 ms unless the data disables it; mEnding blocks repeats
     * until nextQuestion clears it.
     */
    private void onTimeExpiring() {
        CUEData cueData = this.mCueData;
        if (!cueData.getDisableTriviaFlash()) {
            this.getCameraController().strobe(0, ENDING_ANSWER_TIMEOUT, ENDING_STROBE_PERIOD);
        }

        this.mEnding = true;
    }

    /**
     * Applies the game's colors to the close button, nav bar and selected-answer highlight; -1
     * marks a color the game leaves at the layout default.
     */
    private void initColors() {
        final TriviaGameBinding binding = this.binding;
        final TriviaQuestionBinding questionBinding = binding.triviaQuestion;

        int color;
        if (this.mTriviaGame != null) {
            color = this.mTriviaGame.getXButtonColor();
            if (color != -1) {
                DrawableTint.tint(questionBinding.countdown.closeButton.getDrawable(), color);
            }
        }

        if (this.mTriviaGame != null) {
            color = this.mTriviaGame.getNavBarColor();
            if (color != -1) {
                DrawableTint.tint(questionBinding.countdown.navBar.getBackground(), color);
            }
        }

        if (this.mTriviaGame != null) {
            color = this.mTriviaGame.getSelectedAnswerColor();
            if (color != -1) {
                questionBinding.question.answers.setSelectedColor(color);
            }
        }
    }

    /**
     * Sets the countdown bar's normal, foreground and expiring colors with the same -1 rule;
     * applied in nextQuestion and before the loading timer.
     */
    private TriviaQuestionBinding initCountDownColors() {
        final TriviaGameBinding binding = this.binding;
        final TriviaQuestionBinding questionBinding = binding.triviaQuestion;

        int color;
        if (this.mTriviaGame != null) {
            color = this.mTriviaGame.getTimerViewColorNormal();
            if (color != -1) {
                questionBinding.countdown.progressBar.setBackgroundColor(color);
            }
        }

        if (this.mTriviaGame != null) {
            color = this.mTriviaGame.getTimerViewColorForeground();
            if (color != -1) {
                questionBinding.countdown.progressBar.setProgressColor(color);
            }
        }

        if (this.mTriviaGame != null) {
            color = this.mTriviaGame.getTimerViewColorExpiring();
            if (color != -1) {
                questionBinding.countdown.progressBar.setTimeExpiringColor(color);
            }
        }

        return questionBinding;

    }

    /**
     * Cancels any earlier countdown first so only one timer drives the fragment; the timer runs
     * for duration but reports progress against the full question length.
     */
    private void startCountDown(long duration) {
        resetCountDown();
        final TriviaGame game = this.mTriviaGame;
        int timeout = (int) game.getQuestionDisplayDuration();
        this.mCountDownTimer = new QuestionCountDownTimer(duration, this, timeout,
                COUNT_DOWN_INTERVAL).start();
    }

    /**
     * Runs for the rank query delay from the CUE data, filling the countdown bar and cycling the
     * loading dots; when it finishes it stops the flash and leaves the bar full.
     */
    private void startLoadingTimer() {
        resetLoadingTimes();
        this.initCountDownColors();
        CUEData cueData = this.mCueData;
        int loadingTimeout = (int) cueData.getRankQueryDelayTime();
        {
            binding.triviaQuestion.countdown.progressBar.setMax(loadingTimeout);
            binding.triviaQuestion.countdown.progressBar.setSecondaryProgress(loadingTimeout);
        }

        this.mLoadingTimer = new CountDownTimer((long)loadingTimeout, COUNT_DOWN_INTERVAL) {
            @Override
            public void onFinish() {
                FlashController.stop();
                binding.triviaQuestion.countdown.progressBar.setProgress(binding.triviaQuestion.countdown.progressBar.getMax());
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 1700 ms left gives step 3 and 0 dots, 1200 gives 1 dot, 600 gives 2 and
                // 300 gives 3, so dots grow as time runs out and wrap every 2000 ms.
                int step = ((int)(millisUntilFinished / LOADING_RESULT_INTERVAL)) % DOTS_NUMBER;
                int dotCount = DOTS_NUMBER - step - 1;
                // A char array holds dotCount zero chars, each replaced by a dot.
                String dots = new String(new char[dotCount]).replace('\0', '.');

                binding.triviaQuestion.result.loadingDots.setText(dots);

                binding.triviaQuestion.countdown.progressBar.setProgress((int) (loadingTimeout - millisUntilFinished));
            }
        }
                .start();
    }

    /**
     * The button is disabled only while the form is submitted and the rank is still calculating;
     * in every other state a tap either submits or goes to the prize.
     */
    private void refreshFormButtonText() {
        int message = this.getResultMessage(this.mSubmitted, this.mWinner);
        boolean calculating = this.mWinner == null;
        this.binding.triviaQuestion.result.form.submitButton.setEnabled(!this.mSubmitted || !calculating);
        this.binding.triviaQuestion.result.form.submitButton.setText(message);
    }

    private void sendCompletedBroadcast() {
        Intent intent = new Intent("com.selrodor.live.TRIVIA_COMPLETE");
        intent.putExtra("extra:score", this.mTotalScore);
        intent.putExtra("extra:max_score", this.getMaxScore());
        LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendCancelBroadcast() {
        Intent intent = new Intent("com.selrodor.live.TRIVIA_CANCELED");
        LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Before submission the form button validates and submits; after it, the button goes to the
     * prize or leaves.
     */
    private void setupListeners() {
        this.binding.triviaQuestion.result.form.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (CUETriviaGameFragment.this.mSubmitted) {
                    CUETriviaGameFragment.this.gotoPrize();
                } else {
                    CUETriviaGameFragment.this.submitForm();
                }
            }
        });
        // Closing tells the listener of a cancel before leaving.
        this.binding.triviaQuestion.countdown.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if(mListener != null) {
                    mListener.onTriviaGameCanceled();
                }
                CUETriviaGameFragment.this.goBack();
            }
        });
        this.binding.triviaQuestion.question.answers.setOnAnswerViewListener(answer -> {
            // Taps count only while a countdown object exists; resetCountDown nulls it, so taps
            // after the game has finished are ignored.
            if (CUETriviaGameFragment.this.mCountDownTimer == null) {
                return;
            }
            CUETriviaGameFragment.this.mSelectedAnswer = answer;
            CUETriviaGameFragment.this.binding.triviaQuestion.countdown.scoreView.setScore(mQuestionScore);
            CUETriviaGameFragment.this.binding.triviaQuestion.question.answers.showSelected(answer);
        });
    }

    /**
     * The factory Kotlin callers see (they cannot reach the Companion field).
     */
    public static CUETriviaGameFragment create(Bundle bundle) {
        return Companion.newInstance(bundle);
    }

    public static final class Companion {
        public final CUETriviaGameFragment newInstance(Bundle bundle) {
            // Throws IllegalArgumentException for a bundle without the cue:tone key; otherwise the
            // bundle becomes the fragment arguments.
            if (!bundle.containsKey("cue:tone")) {
                throw new IllegalArgumentException("cue:tone required argument is not set");
            } else {
                CUETriviaGameFragment fragment = new CUETriviaGameFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
        }

        private Companion() {
        }
    }
}
