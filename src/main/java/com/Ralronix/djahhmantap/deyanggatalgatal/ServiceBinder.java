/*
 * Lets a client in the same process cast the IBinder it receives and call the service object
 * directly.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a bound client gets: it hands back the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
