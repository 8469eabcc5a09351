/*
 * Stand-in for the ad banner helper of the station screens: it stands in for an ad network's
 * banner, which can't be had here. It puts no ad in the container.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerHelper {
    /** Would put a banner into the container; the stand-in leaves the container as it is. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Called when a screen comes back; the stand-in has no banner to reload. */
    public static void refresh() {
    }
}
