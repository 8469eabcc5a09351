package unnamed;

import com.mivorio.dev241078.app227891.R;

/**
 * The styleables that the app's own views read.
 */
public final class Styleables {
    public static final class Attrs {
        /** Index 0: the scrim drawn over the system window insets (attr insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
