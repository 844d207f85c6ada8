/*
 * Draws text without the font's built-in padding and pulls it further up by a negative top padding
 * sized for the current typeface. A static table maps typefaces to ratios, choosing the values by
 * platform version when the class loads. Each constructor turns off font padding and then calls
 * updatePadding, which multiplies the first ratio by the text size. The padding is computed only
 * from the typeface and size present at construction.
 */
package com.nordetra.nightclock;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;

public class ZeroPaddingTextView extends AppCompatTextView {

    // font padding ratios per typeface; the first value is the top padding as a fraction of the text size
    private static final HashMap<Typeface, float[]> paddingByTypeface;

    static {
        paddingByTypeface = new HashMap<>();
        final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paddingByTypeface.put(lightTypeface, new float[]{0.202f, 0.232f});
            final float[] normalPadding = new float[]{0.202f, 0.232f};
            // HashMap accepts a null key, which matches a view whose getTypeface() returns null.
            paddingByTypeface.put(null, normalPadding);
            paddingByTypeface.put(Typeface.SANS_SERIF, normalPadding);
        } else {
            paddingByTypeface.put(lightTypeface, new float[]{0.321f, 0.259f});
            final float[] normalPadding = new float[]{0.205f, 0.223f};
            paddingByTypeface.put(null, normalPadding);
            paddingByTypeface.put(Typeface.SANS_SERIF, normalPadding);
        }
        paddingByTypeface.put(Typeface.MONOSPACE, new float[]{0.205f, 0.223f});
    }

    public ZeroPaddingTextView(Context context) {
        super(context);
        setIncludeFontPadding(false);
        updatePadding();
    }

    public ZeroPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
        updatePadding();
    }

    public ZeroPaddingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIncludeFontPadding(false);
        updatePadding();
    }

    private void updatePadding() {
        final float[] paddingPercentage = paddingByTypeface.get(getTypeface());
        // Typefaces not in the table leave the padding unchanged. Example: 100px text with a ratio
        // of 0.202 gives -20.2, which the int cast truncates to -20.
        if (paddingPercentage != null) {
            final float textSize = getTextSize();
            setPadding(getPaddingLeft(), (int) (-paddingPercentage[0] * textSize), getPaddingRight(), getPaddingBottom());
        }
    }
}
