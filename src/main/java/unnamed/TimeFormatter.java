package unnamed;

import java.util.Locale;

public final class TimeFormatter {
    /** A position in milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
