/*
 * Binds the trivia_countdown layout: its views are looked up once, by id under a LinearLayout
 * root, and held in final fields. inflate builds the view tree and hands it to bind, while a
 * parent binding calls bind directly on an included copy of this layout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.view.CountdownProgressBar;
import com.selrodor.live.view.ScoreView;

/**
 * View binding of layout trivia_countdown: the nav bar with the close button and the score, and
 * the question timer.
 */
public final class TriviaCountdownBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final View navBar;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final ScoreView scoreView;
    @NonNull
    public final CountdownProgressBar progressBar;

    private TriviaCountdownBinding(@NonNull LinearLayout rootView, @NonNull View navBar,
                                   @NonNull ImageView closeButton, @NonNull ScoreView scoreView,
                                   @NonNull CountdownProgressBar progressBar) {
        this.rootView = rootView;
        this.navBar = navBar;
        this.closeButton = closeButton;
        this.scoreView = scoreView;
        this.progressBar = progressBar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaCountdownBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflating with attach false makes the call return this layout's own root rather than the
        // parent, so bind gets the LinearLayout; the parent is still passed so the root's layout
        // params are made for it.
        View root = inflater.inflate(R.layout.trivia_countdown, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must not be null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TriviaCountdownBinding bind(@NonNull View rootView) {
        // The cast needs a LinearLayout root, and each id must be found under it for the fields to
        // hold real views.
        return new TriviaCountdownBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.nav_bar),
                rootView.findViewById(R.id.close_button),
                rootView.findViewById(R.id.score_view),
                rootView.findViewById(R.id.progress_bar));
    }
}
