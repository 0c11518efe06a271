package com.mivorio.dev455392.app978224;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client of a local service; the client reads the service from
 * {@link #serviceRef}.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference is weak, so a client holding the binder does not keep the service
        // reachable; get() can return null.
        serviceRef = new WeakReference<>(service);
    }
}
