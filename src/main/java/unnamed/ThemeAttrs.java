package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours of the station screens taken from their theme. */
public final class ThemeAttrs {
    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** The colour of a colour (or colour state list) resource. */
    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** A theme colour as the colour of icons and texts: fully opaque. */
    public static int toColor(int color) {
        return color | 0xff000000;
    }

    /** The theme colour blended half and half with the chosen colour. */
    public static int blend(int color, int base) {
        return Color.argb(
                (Color.alpha(color) + Color.alpha(base)) / 2,
                (Color.red(color) + Color.red(base)) / 2,
                (Color.green(color) + Color.green(base)) / 2,
                (Color.blue(color) + Color.blue(base)) / 2);
    }
}
