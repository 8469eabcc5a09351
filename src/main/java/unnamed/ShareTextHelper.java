package unnamed;

import android.content.Context;

/**
 * The text a station screen shares when it has no track to name: the app's name. A screen keeps
 * the id of that text (getDefaultColor) and asks for the text when it shares (getShareText).
 */
public final class ShareTextHelper {
    /** The string resource id of the app's name. */
    public static int getDefaultColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the id from getDefaultColor. */
    public static String getShareText(Context context, int id) {
        return context.getString(id);
    }
}
