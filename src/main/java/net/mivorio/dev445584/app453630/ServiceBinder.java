package net.mivorio.dev445584.app453630;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: a weak reference to the service itself, which the
 * bound pages read through service.get().
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
