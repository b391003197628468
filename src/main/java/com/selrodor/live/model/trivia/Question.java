package com.selrodor.live.model.trivia;

/**
 * A question with exactly four answers; correctAnswer is the 0-based index of the right one.
 */
public class Question {

    private String question;
    private String[] answers;
    private int correctAnswer;

    public String getQuestion() {
        return question;
    }

    public String[] getAnswers() {
        return answers;
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }
}
