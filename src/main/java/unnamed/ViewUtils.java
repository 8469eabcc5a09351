package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewUtils {
    /** Redraws the view on the next animation frame, after its insets have changed. */
    public static void refreshInsets(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
