/*
 * A TextView that always draws with the bundled icon font and shows an empty string in place of
 * null text. The font is loaded through the shared Typefaces cache.
 */
package com.daldario.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that automatically uses the icon font.
 */
public class EvnomexIconsTextView extends AppCompatTextView {

    private static final String SANITASICONS_FONT =  "chat_fonts/sanitasicons_sps.ttf";

    public EvnomexIconsTextView(Context context) {
        this(context, null);
    }

    public EvnomexIconsTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the platform's default TextView styling for views inflated
        // from XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EvnomexIconsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Layout previews skip the asset font lookup and keep the default typeface.
        if (isInEditMode()) {
            return;
        }

        setTypeface(Typefaces.getInstance().getTypeface(context, SANITASICONS_FONT));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {

        // Null becomes "", so getText never yields null for this view.
        text = (text != null) ? text : "";
        super.setText(text, type);
    }

}
