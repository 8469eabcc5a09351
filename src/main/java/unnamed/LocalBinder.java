package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service of this process returns from onBind. It holds the service weakly, so a
 * client takes the service object from serviceRef; a cleared reference gives null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
