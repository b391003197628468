/*
 * Binds the trivia_game layout, the top of the trivia view tree: one bind call here binds the
 * whole nested set, since the question binding in turn binds the countdown, the question content
 * and the result, and the result binds the form. The root is a FrameLayout holding both screens.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;

/**
 * View binding of layout trivia_game: the question screen and the gap screen above it.
 */
public final class TriviaGameBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TriviaQuestionBinding triviaQuestion;
    @NonNull
    public final TriviaQuestionGapBinding triviaQuestionGap;

    private TriviaGameBinding(@NonNull FrameLayout rootView, @NonNull TriviaQuestionBinding triviaQuestion,
                              @NonNull TriviaQuestionGapBinding triviaQuestionGap) {
        this.rootView = rootView;
        this.triviaQuestion = triviaQuestion;
        this.triviaQuestionGap = triviaQuestionGap;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaGameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Attach is false so the returned view is this layout's FrameLayout root, which bind
        // casts.
        View root = inflater.inflate(R.layout.trivia_game, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TriviaGameBinding bind(@NonNull View rootView) {
        // Each child binding gets the view carrying the include's id, so that view must be the
        // root of the included layout, a FrameLayout in both trivia_question and
        // trivia_question_gap as their bind methods cast it.
        return new TriviaGameBinding((FrameLayout) rootView,
                TriviaQuestionBinding.bind(rootView.findViewById(R.id.trivia_question)),
                TriviaQuestionGapBinding.bind(rootView.findViewById(R.id.trivia_question_gap)));
    }
}
