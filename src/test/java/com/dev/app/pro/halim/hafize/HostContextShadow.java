/*
 * Sends every bindService to the running Host when there is one; otherwise Robolectric records the
 * bind as usual.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of bindService (robolectric.properties names it): while a Host runs, a bind
 * reaches the Host's one instance of the service, as on Android, instead of Robolectric's record.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		// On the Host path the flags are ignored, and Host.bind always returns true.
		return Host.current != null ? Host.current.bind(intent, connection) : super.bindService(intent, connection, flags);
	}
}
