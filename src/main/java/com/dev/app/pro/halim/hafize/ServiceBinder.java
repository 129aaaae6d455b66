/*
 * Carries a service to the clients that bind to it. Clients read it back through serviceReference,
 * which gives null once nothing else holds the service.
 */
package com.dev.app.pro.halim.hafize;

import android.os.Binder;

import java.lang.ref.WeakReference;

// binder handed to bound clients; it holds its service weakly so that a kept binder does not keep the service
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
