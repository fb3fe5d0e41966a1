/*
 * Lets a bound client reach its service through serviceReference, which holds the service weakly,
 * so callers must check get() for null.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. It holds the service weakly, so a client keeps no dead
 * service alive; get() may yield null.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<>(service);
	}
}
