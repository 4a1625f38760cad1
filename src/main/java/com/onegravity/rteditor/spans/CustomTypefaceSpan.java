/*
 * Applies a fixed Typeface to a span of text, and it does so both when the text is measured and
 * when it is drawn, so the layout and the rendering agree. createFromFontFamily finds a font by
 * name in the rte_inner_fonts string array and loads the bundled font at the same index.
 */
package com.onegravity.rteditor.spans;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.core.content.res.ResourcesCompat;

import com.onegravity.rteditor.R;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;
    /**
     * Set only by createFromFontFamily; a span built directly through the constructor reports null
     * from getFontName.
     */
    private String fontFamilyName;

    public CustomTypefaceSpan(Typeface typeface) {
        this.mTypeface = typeface;
    }

    public String getFontName() {
        return fontFamilyName;
    }

    public static CustomTypefaceSpan createFromFontFamily(Context context, String fontFamily) {
        String[] fontFamilyArray = context.getResources().getStringArray(R.array.rte_inner_fonts);
        // Parallel to rte_inner_fonts by index, so the i-th name must belong to the i-th font. The
        // string array must not have more than these ten entries.
        int[] fontArray = new int[]{R.font.arial, R.font.arialbd, R.font.comic, R.font.cour, R.font.helvetica, R.font.impact, R.font.tahoma, R.font.times, R.font.verdana, R.font.dancing_script_regular};
        for (int i = 0; i < fontFamilyArray.length; i++) {
            String value = fontFamilyArray[i];
            int valueFont = fontArray[i];
            // The match ignores case, and the stored name is the array's spelling. If no entry
            // matches, null is returned.
            if (value.equalsIgnoreCase(fontFamily)) {
                Typeface typeface = ResourcesCompat.getFont(context, valueFont);
                CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(typeface);
                customTypefaceSpan.fontFamilyName = value;
                return customTypefaceSpan;
            }
        }
        return null;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(mTypeface);
    }
}
