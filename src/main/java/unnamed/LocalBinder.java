package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a service bound in this process: it hands out the service object itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
