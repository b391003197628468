package typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.TextView;

import com.selrodor.live.R;

/**
 * Applies the app's typefaces by index. The fonts are system families (the app bundles none);
 * the indices match the values of the cueTypeface attribute.
 */
public final class TypefaceHelper {

    private static final String[] FAMILIES = {
            "sans-serif",
            "sans-serif-light",
            "sans-serif-thin",
            "sans-serif-condensed",
            "sans-serif-black",
            "serif",
            "sans-serif-medium"
    };

    private TypefaceHelper() {
    }

    /**
     * Sets the item's title as a span in the typeface.
     */
    public static void apply(Context context, MenuItem item, int typefaceIndex) {
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new TypefaceSpan(FAMILIES[typefaceIndex]), 0, title.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    /**
     * Applies the typeface named by the view's cueTypeface attribute, keeping its text style.
     * Without the attribute the view keeps its typeface.
     */
    public static void apply(TextView textView, AttributeSet attrs) {
        TypedArray array = textView.getContext().obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        int typefaceIndex = array.getInt(R.styleable.TypefaceTextView_cueTypeface, -1);
        array.recycle();
        if (typefaceIndex < 0) {
            return;
        }
        Typeface current = textView.getTypeface();
        textView.setTypeface(Typeface.create(FAMILIES[typefaceIndex], Typeface.NORMAL),
                current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
