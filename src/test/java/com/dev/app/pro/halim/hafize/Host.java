package com.dev.app.pro.halim.hafize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android does it for this app's services: one instance of
 * each service class, created on its first start or bind, start intents handed to onStartCommand,
 * binds answered with the service's own binder, and the loopers run. Robolectric itself records
 * started services without running them and answers a bind with no binder.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/** Makes the given services bindable: a bindService for one of them gets its binder. */
	@SafeVarargs
	Host(Class<? extends Service>... bindable) {
		// Android points java.io.tmpdir at the app's cache folder when it starts the app.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		for (Class<? extends Service> type : bindable) {
			Intent intent = new Intent(app, type);
			Service service = service(type);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), service.onBind(intent));
		}
	}

	/** The single instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type, new Intent(app, type)).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Destroys a service as Android does once it is stopped and unbound; a later use makes a new one. */
	void destroy(Class<? extends Service> type) {
		services.remove(type.getName()).destroy();
	}

	/** Hands every pending start intent to its service and runs the loopers until nothing is left. */
	@SuppressWarnings("unchecked")
	void run() {
		boolean again = true;
		while (again) {
			again = false;
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				try {
					service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.get(intent.getComponent().getClassName()).withIntent(intent)
						.startCommand(0, ++startId);
				again = true;
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Runs the host until the condition holds; fails after ten seconds. */
	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			run();
		}
	}
}
