package com.mivorio.dev794332.app960094;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client casts the IBinder it receives to this
 * class and takes the service from serviceRef. The reference is weak, so a binder kept by a
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
