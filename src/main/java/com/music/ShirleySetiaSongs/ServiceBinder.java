/*
 * Holds the service weakly, so the binder never keeps it alive; get() on serviceRef returns null
 * once the service has been collected.
 */
package com.music.ShirleySetiaSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
