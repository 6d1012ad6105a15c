package net.mivorio.dev445584.app453630;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a service's onBind returns: a bound client reads the service from it. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
