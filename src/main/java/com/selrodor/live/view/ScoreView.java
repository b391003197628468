/*
 * Shows a score as a fixed number of one-character text views, zero-padded on the left. The digit
 * count comes from the size XML attribute (default 4) and the per-digit layout from the layout
 * attribute. The constructor inflates one item per digit, derives the largest displayable score
 * and shows 0. setScore keeps the raw value but caps what is drawn.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import com.selrodor.live.R;


public class ScoreView extends LinearLayout {

    private TextView[] scoreViews;
    // Largest score the digits can show, e.g. 9999 for four digits
    private int maxScore;
    private int score;
    /**
     * Number of digit slots. Each inflated item layout must contain a view with id
     * trivia_game_score_text.
     */
    private int size = 4;

    public ScoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        int scoreItemLayout = R.layout.cue_view_score_view_game;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScoreView);
            size = ta.getInteger(R.styleable.ScoreView_size, 4);
            scoreItemLayout = ta.getResourceId(R.styleable.ScoreView_layout, scoreItemLayout);
            ta.recycle();
        }

        setOrientation(HORIZONTAL);

        scoreViews = new TextView[size];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < size; i++) {
            View view = inflater.inflate(scoreItemLayout, this, false);
            addView(view);
            // Appends a 9 per slot: 0, 9, 99, 999, 9999 for four slots.
            maxScore = 10 * maxScore + 9;

            scoreViews[i] = view.findViewById(R.id.trivia_game_score_text);
        }

        setScore(0);
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        // The uncapped value is stored, so getScore can return more than the digits show.
        this.score = score;
        if (score > maxScore) {
            score = maxScore;
        }
        String text = Integer.toString(score);
        int textLength = text.length();

        // For score 42 with four slots, the text is "42" and offset is 2. Slots 0 and 1 get '0'
        // and slots 2 and 3 get '4' and '2', showing 0042.
        int offset = size - textLength;
        for (int i = 0; i < size; i++) {
            char ch;
            if (i >= offset) {
                ch = text.charAt(i - offset);
            } else {
                ch = '0';
            }

            scoreViews[i].setText(Character.toString(ch));
        }
    }
}
