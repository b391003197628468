/*
 * A text view that applies a typeface from its XML attributes through TypefaceHelper when
 * constructed. Without attributes, nothing is applied.
 */
package com.selrodor.live.view;

import typeface.TypefaceHelper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface(attrs);
    }

    private void applyTypeface(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypefaceHelper.apply(this, attrs);
        }
    }
}
