/*
 * Binds the trivia_form layout: inflate builds the tree and bind looks up the submit button and
 * the name, e-mail and phone fields once, by id under the LinearLayout root. Each field is kept
 * both as its TextInputLayout and as its TextInputEditText, so callers can set hints or errors on
 * the layout and read the typed text from the input. TriviaResultBinding calls bind on an included
 * copy of this layout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selrodor.live.R;

/**
 * View binding of layout trivia_form: the player's details and the submit button, all in
 * formGroup, which starts hidden.
 */
public final class TriviaFormBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * A separate view inside the root, so hiding or showing it leaves the root itself in place.
     */
    @NonNull
    public final View formGroup;
    @NonNull
    public final TextInputLayout nameLayout;
    @NonNull
    public final TextInputEditText nameInput;
    @NonNull
    public final TextInputLayout emailLayout;
    @NonNull
    public final TextInputEditText emailInput;
    @NonNull
    public final TextInputLayout phoneLayout;
    @NonNull
    public final TextInputEditText phoneInput;
    @NonNull
    public final Button submitButton;

    /**
     * Private, so instances come only from bind, which supplies every view.
     */
    private TriviaFormBinding(@NonNull LinearLayout rootView, @NonNull View formGroup,
                              @NonNull TextInputLayout nameLayout, @NonNull TextInputEditText nameInput,
                              @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText emailInput,
                              @NonNull TextInputLayout phoneLayout, @NonNull TextInputEditText phoneInput,
                              @NonNull Button submitButton) {
        this.rootView = rootView;
        this.formGroup = formGroup;
        this.nameLayout = nameLayout;
        this.nameInput = nameInput;
        this.emailLayout = emailLayout;
        this.emailInput = emailInput;
        this.phoneLayout = phoneLayout;
        this.phoneInput = phoneInput;
        this.submitButton = submitButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TriviaFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Attach is false so the call returns this layout's root, not the parent; the parent is
        // passed only to make the root's layout params.
        View root = inflater.inflate(R.layout.trivia_form, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TriviaFormBinding bind(@NonNull View rootView) {
        // The root must be a LinearLayout for the cast, and all eight ids must be present under
        // it; lookups start at this root, so the same ids in other layouts cannot be picked up by
        // mistake.
        return new TriviaFormBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.form_group),
                rootView.findViewById(R.id.name_layout),
                rootView.findViewById(R.id.name_input),
                rootView.findViewById(R.id.email_layout),
                rootView.findViewById(R.id.email_input),
                rootView.findViewById(R.id.phone_layout),
                rootView.findViewById(R.id.phone_input),
                rootView.findViewById(R.id.submit_button));
    }
}
