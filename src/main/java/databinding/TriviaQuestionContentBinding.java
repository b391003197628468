/*
 * Binds the trivia_question_content layout: the question's number and text views and the
 * AnswersView, looked up once by id under a LinearLayout root. TriviaQuestionBinding calls bind on
 * its included copy; inflate is for building the layout on its own.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.view.AnswersView;

/**
 * View binding of layout trivia_question_content: one question with its four answers.
 */
public final class TriviaQuestionContentBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * Shares its id name with a view in trivia_question_gap; each binding searches only its own
     * root, so the two never mix.
     */
    @NonNull
    public final TextView questionNumber;
    @NonNull
    public final TextView questionText;
    @NonNull
    public final AnswersView answers;

    private TriviaQuestionContentBinding(@NonNull LinearLayout rootView, @NonNull TextView questionNumber,
                                         @NonNull TextView questionText, @NonNull AnswersView answers) {
        this.rootView = rootView;
        this.questionNumber = questionNumber;
        this.questionText = questionText;
        this.answers = answers;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaQuestionContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // Attach is false so the returned view is this layout's LinearLayout root, which bind
        // casts.
        View root = inflater.inflate(R.layout.trivia_question_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TriviaQuestionContentBinding bind(@NonNull View rootView) {
        // The root must be a LinearLayout and all three ids must be found under it.
        return new TriviaQuestionContentBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.question_number),
                rootView.findViewById(R.id.question_text),
                rootView.findViewById(R.id.answers));
    }
}
