/*
 * Data holder for a trivia service: the service record, its questions and rules, three display
 * durations, result titles, coupon and sponsor URLs, the winner count and six colours. getType
 * returns 4, the trivia code listed in CUETriggerable. Every other method returns its field
 * unchanged, and no constructor or setter assigns the fields.
 */
package com.selrodor.live.model.trivia;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * A timed trivia game. Durations are ms; colours are ARGB, -1 when not set.
 */
public class TriviaGame implements CUETriggerable {

    private CUEService service;
    /**
     * Each entry follows Question: four answers and a 0-based index of the correct one.
     */
    private List<Question> questions;
    private TriviaRules triviaRules;
    /**
     * The three display times read 0 when their keys are absent.
     */
    private long rulesDisplayDuration;
    private long questionTitleDisplayDuration;
    private long questionDisplayDuration;
    private String sponsorImageURL;
    private String resultViewTitleWinner;
    private String resultViewTitleLoser;
    private String resultViewTitleCalculating;
    /**
     * Coupon URLs are null when their keys are absent.
     */
    private String winnerCouponURL;
    private String loserCouponURL;

    /**
     * Ranks up to this one win.
     */
    private int numberOfWinners;

    /**
     * The -1 initializers apply only when the object is built through its constructor;
     * deserialization then overwrites each colour whose key is present.
     */
    private int xButtonColor = -1;
    private int navBarColor = -1;
    private int selectedAnswerColor = -1;
    private int timerViewColorNormal = -1;
    private int timerViewColorForeground = -1;
    private int timerViewColorExpiring = -1;

    @NonNull
    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        // Fixed per class, so every trivia game has type code 4 whatever the data holds.
        return 4;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public TriviaRules getTriviaRules() {
        return triviaRules;
    }

    public long getRulesDisplayDuration() {
        return rulesDisplayDuration;
    }

    public long getQuestionTitleDisplayDuration() {
        return questionTitleDisplayDuration;
    }

    public long getQuestionDisplayDuration() {
        return questionDisplayDuration;
    }

    public String getSponsorImageURL() {
        return sponsorImageURL;
    }

    public String getResultViewTitleWinner() {
        return resultViewTitleWinner;
    }

    public String getResultViewTitleLoser() {
        return resultViewTitleLoser;
    }

    public String getResultViewTitleCalculating() {
        return resultViewTitleCalculating;
    }

    public String getWinnerCouponURL() {
        return winnerCouponURL;
    }

    public String getLoserCouponURL() {
        return loserCouponURL;
    }

    public int getNumberOfWinners() {
        return numberOfWinners;
    }

    public int getXButtonColor() {
        return xButtonColor;
    }

    public int getNavBarColor() {
        return navBarColor;
    }

    public int getSelectedAnswerColor() {
        return selectedAnswerColor;
    }

    public int getTimerViewColorNormal() {
        return timerViewColorNormal;
    }

    public int getTimerViewColorForeground() {
        return timerViewColorForeground;
    }

    public int getTimerViewColorExpiring() {
        return timerViewColorExpiring;
    }
}
