/*
 * Gives the font-family, font and fallback styleable arrays names that obtainStyledAttributes
 * calls can take; the matching R.styleable index constants index into the results.
 */
package styleable;

import com.example.aman_kids_app.R;

/**
 * The attribute arrays of font-family XML, declared in res/values/attrs.xml.
 */
public final class FontFamilyAttrs {
    private FontFamilyAttrs() {
    }

    public static final int[] FAMILY = R.styleable.FontFamily;
    public static final int[] FONT = R.styleable.FontFamilyFont;
    public static final int[] FALLBACK = R.styleable.FontFamilyFallback;
}
