/*
 * Binds the trivia_question layout under a FrameLayout root and builds three child bindings from
 * included layouts, so one bind call here prepares the countdown, the question content and the
 * result together. TriviaGameBinding calls bind on its included copy of this layout.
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
 * View binding of layout trivia_question: the countdown bar over the question, which the result
 * replaces at the end of the game.
 */
public final class TriviaQuestionBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final View contentLayout;
    @NonNull
    public final TriviaCountdownBinding countdown;
    @NonNull
    public final TriviaQuestionContentBinding question;
    @NonNull
    public final TriviaResultBinding result;

    private TriviaQuestionBinding(@NonNull FrameLayout rootView, @NonNull View contentLayout,
                                  @NonNull TriviaCountdownBinding countdown,
                                  @NonNull TriviaQuestionContentBinding question,
                                  @NonNull TriviaResultBinding result) {
        this.rootView = rootView;
        // A plain view inside the root, separate from the three included parts.
        this.contentLayout = contentLayout;
        this.countdown = countdown;
        this.question = question;
        this.result = result;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaQuestionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Attach is false so the returned view is this layout's own root, ready for bind's cast.
        View root = inflater.inflate(R.layout.trivia_question, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TriviaQuestionBinding bind(@NonNull View rootView) {
        // Each include id must name the root of its layout: a LinearLayout for the countdown and
        // the question content, a ScrollView for the result, as the child bind methods cast them.
        return new TriviaQuestionBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.content_layout),
                TriviaCountdownBinding.bind(rootView.findViewById(R.id.countdown)),
                TriviaQuestionContentBinding.bind(rootView.findViewById(R.id.question)),
                TriviaResultBinding.bind(rootView.findViewById(R.id.result)));
    }
}
