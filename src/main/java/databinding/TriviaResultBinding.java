/*
 * Binds the trivia_result layout under a ScrollView root, so a long result with the form can
 * scroll. bind looks up the text views once by id and builds a TriviaFormBinding from the included
 * form. TriviaQuestionBinding calls bind on its included copy; inflate builds this layout on its
 * own.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;

/**
 * View binding of layout trivia_result: the rank title, the loading message, the player form and
 * the host's link.
 */
public final class TriviaResultBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextView resultTitle;
    @NonNull
    public final TextView loadingMessage;
    @NonNull
    public final TextView loadingDots;
    @NonNull
    public final TextView hyperLink;
    @NonNull
    public final TriviaFormBinding form;

    private TriviaResultBinding(@NonNull ScrollView rootView, @NonNull TextView resultTitle,
                                @NonNull TextView loadingMessage, @NonNull TextView loadingDots,
                                @NonNull TextView hyperLink, @NonNull TriviaFormBinding form) {
        this.rootView = rootView;
        this.resultTitle = resultTitle;
        this.loadingMessage = loadingMessage;
        this.loadingDots = loadingDots;
        this.hyperLink = hyperLink;
        this.form = form;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Attach is false so the returned view is this layout's ScrollView root, which bind casts.
        View root = inflater.inflate(R.layout.trivia_result, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // With attachToParent true, the parent has already received the root by the time it is
        // bound.
        return bind(root);
    }

    @NonNull
    public static TriviaResultBinding bind(@NonNull View rootView) {
        // The view with id form must be the LinearLayout root of trivia_form, as
        // TriviaFormBinding.bind casts it; the four text view ids must be found under this root.
        return new TriviaResultBinding((ScrollView) rootView,
                rootView.findViewById(R.id.result_title),
                rootView.findViewById(R.id.loading_message),
                rootView.findViewById(R.id.loading_dots),
                rootView.findViewById(R.id.hyper_link),
                TriviaFormBinding.bind(rootView.findViewById(R.id.form)));
    }
}
