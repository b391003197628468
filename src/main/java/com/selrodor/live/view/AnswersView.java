/*
 * Shows four tappable answer cards in a vertical column and colours them to show a pick and then
 * the result. setAnswers fills in the cards, labels them a to d and resets them. A tap reports the
 * card's index, 0 to 3, to the listener. showSelected highlights the picked card and disables all
 * four, and showResult paints the correct card and, on a wrong pick, the picked one. The card and
 * text arrays share one index per inflated child, and the colour setters only affect later paint
 * calls.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import com.selrodor.live.R;


public class AnswersView extends LinearLayout {

    private int correctColor;
    private int incorrectColor;
    private int selectedColor;

    /**
     * Both arrays hold exactly four entries, and index i in each belongs to the same inflated
     * child.
     */
    private final CardView[] cardViews = new CardView[4];
    private final TextView[] answerTexts = new TextView[4];
    private OnAnswerSelectedListener listener;

    public AnswersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < 4; i++) {
            // A per-iteration copy of the loop index is captured by the click listener, so a tap
            // on the third card reports 2.
            final int answer = i;
            // The view is inflated without attaching and then added explicitly. The cast below
            // requires the layout's root to be a CardView.
            View view = inflater.inflate(R.layout.cue_view_trivia_answer, this, false);
            addView(view);
            cardViews[i] = (CardView) view;
            cardViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerSelected(answer);
                    }
                }
            });
            answerTexts[i] = view.findViewById(R.id.cue_trivia_answer_text);
        }

        // These are default colours read from resources. The public setters replace them for later
        // paint calls.
        correctColor = context.getResources().getColor(R.color.trivia_correct_answer);
        incorrectColor = context.getResources().getColor(R.color.trivia_incorrect_answer);
        selectedColor = context.getResources().getColor(R.color.trivia_selected_answer);
    }

    /**
     * A negative selected value, such as -1, means no pick: only the correct card is painted. For
     * example, selected 1 and correct 3 paint card 1 with the incorrect colour and card 3 with the
     * correct colour. Both indices must lie within 0 to 3 when used.
     */
    public void showResult(int selected, int correct) {
        if (selected == correct) {
            cardViews[correct].setCardBackgroundColor(correctColor);
        } else {
            if (selected >= 0) {
                cardViews[selected].setCardBackgroundColor(incorrectColor);
            }
            cardViews[correct].setCardBackgroundColor(correctColor);
        }

        if (selected >= 0) {
            // Restores the normal text colour on the picked card, undoing the selected text colour
            // that showSelected applied.
            answerTexts[selected].setTextColor(getResources().getColor(R.color.trivia_normal_answer_text));
        }
    }

    public void showSelected(int answer) {
        cardViews[answer].setCardBackgroundColor(selectedColor);
        answerTexts[answer].setTextColor(getResources().getColor(R.color.trivia_selected_answer_text));
        // Every card is disabled so no second tap reaches the listener until setAnswers enables
        // them again.
        for (View view : cardViews) {
            view.setEnabled(false);
        }
    }

    public void setAnswers(@NonNull String[] answers) {
        // Exactly four strings are required, one per card.
        if (answers.length != 4) {
            throw new IllegalArgumentException("Answers count doesn't match");
        }

        for (int i = 0; i < answers.length; i++) {
            // The letter comes from the position: index 2 with "Paris" gives "c. Paris".
            String s = "abcd".charAt(i) + ". " + answers[i];
            answerTexts[i].setText(s);
            // Enabling the card and resetting both colours clears any state left by showSelected
            // or showResult from the previous question.
            cardViews[i].setEnabled(true);
            cardViews[i].setCardBackgroundColor(getResources().getColor(R.color.trivia_normal_answer));
            answerTexts[i].setTextColor(getResources().getColor(R.color.trivia_normal_answer_text));
        }
    }

    public void setCorrectColor(int correctColor) {
        this.correctColor = correctColor;
    }

    public void setIncorrectColor(int incorrectColor) {
        this.incorrectColor = incorrectColor;
    }

    public void setOnAnswerViewListener(OnAnswerSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public interface OnAnswerSelectedListener {

        void onAnswerSelected(int answer);
    }
}
