package socrates.quotes.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by the services' onBind. Bound clients read the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
