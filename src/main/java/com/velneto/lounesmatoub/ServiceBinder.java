package com.velneto.lounesmatoub;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder handing its service to the bound client; weak, so the binder never keeps a destroyed service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
