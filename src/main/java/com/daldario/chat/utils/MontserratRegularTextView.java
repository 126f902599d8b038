/*
 * A TextView that always uses the bundled Montserrat Medium font from the assets folder and turns
 * null text into an empty string. The font comes from the shared Typefaces cache, so it is read
 * once per process.
 */
package com.daldario.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that automatically uses the font Montserrat Medium.
 */
public class MontserratRegularTextView extends AppCompatTextView {

    /**
     * An asset path, resolved against the app's assets by Typeface.createFromAsset.
     */
    private static final String MONTSERRAT_FONT =  "chat_fonts/montserrat_medium.ttf";

    public MontserratRegularTextView(Context context) {
        this(context, null);
    }

    public MontserratRegularTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MontserratRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout editor returns here, so the preview shows the default font.
        if (isInEditMode()) {
            return;
        }

      setTypeface(Typefaces.getInstance().getTypeface(context, MONTSERRAT_FONT));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {

        // Replacing null with "" keeps every setText overload from passing null to the superclass.
        text = (text != null) ? text : "";
        super.setText(text, type);
    }

}
