/*
 * A client that receives this binder calls serviceReference.get() and casts the result to the
 * concrete service. It must handle null once the service has been garbage collected.
 */
package com.ixlerel.dev5820.app63058;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; weak, so a held binder does not keep it alive.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(final Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
