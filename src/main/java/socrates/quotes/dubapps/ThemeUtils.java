package socrates.quotes.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the theme, for the Episodes' toolbar-matched controls.
 */
public class ThemeUtils {

    /** Alpha of the icon tint: the default tint is 0xdfffffff. */
    private static final int TINT_ALPHA = 0xdf;

    /**
     * @return the resource id the theme attribute points to, or 0 if the theme does not set it
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the toolbar title colour of the given theme overlay (its textColorPrimary), white
     * if it has none
     */
    public static int getTitleTextColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return the icon tint for a text colour: the same colour at the tint's alpha
     */
    public static int getColor(int textColor) {
        return Color.argb(TINT_ALPHA, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }
}
