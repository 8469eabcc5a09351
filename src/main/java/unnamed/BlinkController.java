package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick again and again at a fixed rate on the main thread from start() until stop(); the
 * screens flip the visibility of the time in the tick, so it blinks while playback is paused.
 */
public class BlinkController {
    /** Time between two ticks. */
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running controller starts over rather than ticking twice as fast. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
