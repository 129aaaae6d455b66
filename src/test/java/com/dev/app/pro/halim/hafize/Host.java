/*
 * Runs the app's services and activities under Robolectric the way the Android host would, so
 * tests can start screens, bind and start services, and wait for work to finish. A Host keeps one
 * controller per service class, keyed by class name, and a list of the activity controllers it
 * started. run() ties these together: it idles the main looper and the other live loopers, and
 * hands queued start intents to onStartCommand until a pass finds nothing new. Constructing a Host
 * stores it in the static current, which HostContextShadow reads to send bindService here, and
 * destroys the previous Host's services. Tests build the Host first, then launch activities and
 * call run or waitFor after any step that posts work.
 */
package com.dev.app.pro.halim.hafize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android does it for this app's services: one instance of
 * each service class, created on its first start or bind, start intents handed to onStartCommand,
 * binds answered with the service's own binder (through HostContextShadow), and the loopers run.
 * Robolectric itself records started services without running them and answers a bind with no binder.
 */
final class Host {
	/** How long, in ms, every audio source that exists lasts for MediaPlayer. */
	static final int MEDIA_DURATION = 10000;
	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Keyed by the service's class name and holding at most one created controller per class,
	 * which is how a service stays one instance across starts and binds.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Kept in start order, so closeActivities can end the newest first and recreate can find the
	 * activity's controller.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Grows by one for each delivered start intent, so onStartCommand sees ids 1, 2, 3 and so on;
	 * it is never reset within a Host.
	 */
	private int startId;

	/** The running host, which binds services (HostContextShadow hands it every bindService). */
	static Host current;

	Host() {
		// Android points java.io.tmpdir at the app's cache folder when it starts the app.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// A new process: the services of the last one end with it (their receivers would stay in
		// LocalBroadcastManager, which outlives a test, and answer this one's broadcasts).
		if (current != null) {
			// Only the previous Host's services are destroyed here; its activities are left as
			// they are.
			for (ServiceController<? extends Service> service : current.services.values()) {
				service.destroy();
			}
		}
		// A device's MediaPlayer reads a source's length from it; Robolectric's is told it. A source
		// that exists (an opened file descriptor, such as an asset's, a file, or an http uri, which
		// it streams) lasts MEDIA_DURATION; any other has no media info, so that MediaPlayer refuses it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			boolean exists = name.startsWith("java.io.FileDescriptor") || name.startsWith("http")
					|| new File(name.replaceFirst("^file://", "")).exists();
			// The second MediaInfo argument is the preparation delay, here 0, so preparing takes
			// no simulated time.
			return exists ? new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0) : null;
		});
		// A test's first host is a new start of the app: the support library's LocalBroadcastManager,
		// one per app process, starts with no receivers (Robolectric resets Android's own state
		// between tests, not the libraries'), so that what an earlier test left running hears nothing.
		if (current == null || current.app != app) {
			// Clearing the singleton field makes the next getInstance build a fresh manager with
			// no receivers.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		}
		// Set last, after the old services are gone, so any bind from now on reaches this Host.
		current = this;
	}

	/** A bind: the service's binder reaches the connection on the main looper, as on Android. */
	boolean bind(Intent intent, ServiceConnection connection) {
		// controller creates the service on first use, so a bind that comes before any start still
		// runs onCreate before onBind.
		final IBinder binder = controller(intent.getComponent()).get().onBind(intent);
		// The binder is posted rather than delivered at once, so the connection hears it only when
		// the main looper next idles, for example in run.
		new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
		// Always reports success, even when onBind returned null, in which case the connection is
		// handed null.
		return true;
	}

	/** The controller of the single instance of the named service, created on first use. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(ComponentName name) {
		try {
			// This call is made only to create and store the controller; the component's class
			// name is the key that service uses, so the lookup below finds it.
			service((Class<? extends Service>) Class.forName(name.getClassName()));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return services.get(name.getClassName());
	}

	/** The single instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			// create runs onCreate once here with a plain intent for the class; the caller's start
			// intents are delivered later by run.
			controller = Robolectric.buildService(type, new Intent(app, type)).create();
			services.put(type.getName(), controller);
		}
		// The cast holds because the map key is the type's own name and the stored controller was
		// built from that type.
		return (T) controller.get();
	}

	/** Destroys a service as Android does once it is stopped and unbound; a later use makes a new one. */
	void destroy(Class<? extends Service> type) {
		// remove returns null for a class that is unused or already destroyed, and the call on it
		// then throws; after a destroy, the next use runs a new onCreate.
		services.remove(type.getName()).destroy();
	}

	/** Hands every pending start intent to its service and runs the loopers until nothing is left. */
	void run() {
		boolean again = true;
		while (again) {
			again = false;
			// The main looper goes first, so posted work such as a bind's onServiceConnected can
			// queue start intents before they are drained below.
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// The main looper, already idled above, is skipped here, and so are loopers whose
				// threads have ended.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			Intent intent;
			// Each intent goes to the service named by its component; for example, three queued
			// starts get ids n+1, n+2 and n+3 and set again, so the whole pass repeats in case
			// that work queued more.
			while ((intent = shadowApp.getNextStartedService()) != null) {
				controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
				again = true;
			}
			// Runs what onStartCommand posted to the main looper within this same pass.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Recreates the activity as Android does when the device turns; the new activity. */
	Activity recreate(Activity activity) {
		// Activities are matched by identity against those this Host started; any other activity
		// is refused below.
		for (ActivityController<? extends Activity> controller : activities) {
			if (controller.get() == activity) {
				// The controller now holds the new activity, so the list entry and a later
				// closeActivities refer to it rather than the old one.
				controller.recreate();
				run();
				return controller.get();
			}
		}
		throw new IllegalArgumentException(activity.toString());
	}

	/** Starts the app as a user does: its MAIN/LAUNCHER activity. */
	Activity launch() {
		// setPackage limits the query to this app, and the first listed launcher activity is
		// started; if there is none, get(0) throws.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return start(main.setClassName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name));
	}

	/** Starts the activity that the app last asked to start, as Android does; null if none. */
	Activity startedActivity() {
		// Each call consumes one intent from Robolectric's queue of requested activities.
		Intent intent = shadowApp.getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	private Activity start(Intent intent) {
		try {
			// setup takes the activity through create, start and resume to visible; the controller
			// is kept so recreate and closeActivities can reach it.
			ActivityController<? extends Activity> activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			activities.add(activity);
			run();
			return activity.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the stand-in stream server (stubs/) as the machine that the app's tracks name
	 * (http://127.0.0.1:8000/...): it listens on a free port and the http proxy setting leads the
	 * app's requests to it, so that runs side by side need no fixed port. stopStream ends both.
	 */
	static stubs.StreamServer startStream() throws java.io.IOException {
		// Port 0 lets the server take a free port, which is read back through port().
		stubs.StreamServer stream = new stubs.StreamServer(0, "Local stream", 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stream.port()));
		// An empty nonProxyHosts list means no host bypasses the proxy, so loopback requests also
		// reach the server.
		System.setProperty("http.nonProxyHosts", "");
		return stream;
	}

	static void stopStream(stubs.StreamServer stream) {
		stream.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	/** The user allows, in the system's dialog, the permissions that the activity last asked for. */
	void allowRequestedPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowApp.grantPermissions(request.requestedPermissions);
		// A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
		// permission is reported granted; the grant above makes later permission checks agree with
		// this.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		run();
	}

	/** Closes the activities it started, last first, as Android does when the user leaves the app. */
	void closeActivities() {
		while (!activities.isEmpty()) {
			// Each activity is paused, stopped and destroyed in that order, newest first, and the
			// list ends empty.
			activities.remove(activities.size() - 1).pause().stop().destroy();
		}
		// Lets the services react to work posted during teardown, such as unbinds.
		run();
	}

	/** Runs the host until the condition holds; fails after ten seconds. */
	void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	void waitFor(BooleanSupplier condition, long millis) {
		// The deadline is checked only between passes, so a slow pass can overrun it. With 10000
		// ms, the condition is tested once right away and then about every 10 ms plus the time of
		// one run.
		long end = System.currentTimeMillis() + millis;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				// Sleeping gives threads outside the loopers, such as a service's worker, time to
				// progress before the next pass.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			run();
		}
	}
}
