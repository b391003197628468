/*
 * Binds the trivia_question_gap layout: its views are looked up once by id under a FrameLayout
 * root and held in final fields. TriviaGameBinding calls bind on its included copy; inflate builds
 * the layout alone and passes the result to bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.R;
import com.selrodor.live.view.ScoreView;

/**
 * View binding of layout trivia_question_gap: the title screen with the sponsor shown before each
 * question.
 */
public final class TriviaQuestionGapBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final View gapLayout;
    /**
     * A separate instance from the score view in the countdown binding, though both use the id
     * score_view; each lookup starts from its own root, so the gap screen and the countdown each
     * keep their own score view to update.
     */
    @NonNull
    public final ScoreView scoreView;
    @NonNull
    public final TextView questionNumber;
    @NonNull
    public final TextView questionTitle;
    /**
     * A Fresco view, so Fresco has to be initialized before this layout is inflated.
     */
    @NonNull
    public final SimpleDraweeView sponsorImage;

    private TriviaQuestionGapBinding(@NonNull FrameLayout rootView, @NonNull View gapLayout,
                                     @NonNull ScoreView scoreView, @NonNull TextView questionNumber,
                                     @NonNull TextView questionTitle, @NonNull SimpleDraweeView sponsorImage) {
        this.rootView = rootView;
        this.gapLayout = gapLayout;
        this.scoreView = scoreView;
        this.questionNumber = questionNumber;
        this.questionTitle = questionTitle;
        this.sponsorImage = sponsorImage;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaQuestionGapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // Attach is false so the call returns this layout's root instead of the parent.
        View root = inflater.inflate(R.layout.trivia_question_gap, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TriviaQuestionGapBinding bind(@NonNull View rootView) {
        // The cast needs a FrameLayout root, and all five ids must be present beneath it.
        return new TriviaQuestionGapBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.gap_layout),
                rootView.findViewById(R.id.score_view),
                rootView.findViewById(R.id.question_number),
                rootView.findViewById(R.id.question_title),
                rootView.findViewById(R.id.sponsor_image));
    }
}
