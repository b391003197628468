/*
 * Holds the rules-screen texts: a title plus three Right and three Left body texts. Every getter
 * returns its field unchanged, and a field whose key is absent stays null.
 */
package com.selrodor.live.model.trivia;

/**
 * Texts of the rules screen; each null text keeps its string-resource default.
 */
public class TriviaRules {

    private String title;
    private String bodyRight1;
    private String bodyRight2;
    private String bodyRight3;
    private String bodyLeft1;
    private String bodyLeft2;
    private String bodyLeft3;

    public String getTitle() {
        return title;
    }

    public String getBodyRight1() {
        return bodyRight1;
    }

    public String getBodyRight2() {
        return bodyRight2;
    }

    public String getBodyRight3() {
        return bodyRight3;
    }

    public String getBodyLeft1() {
        return bodyLeft1;
    }

    public String getBodyLeft2() {
        return bodyLeft2;
    }

    public String getBodyLeft3() {
        return bodyLeft3;
    }
}
