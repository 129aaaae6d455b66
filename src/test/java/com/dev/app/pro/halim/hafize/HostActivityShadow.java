/*
 * Replaces ShadowActivity's managed-dialog methods with calls into Activity's real code. Each
 * @Implementation method forwards through a reflector over the real activity. The @Direct methods
 * of AndroidDialogs skip the shadow, so each call reaches Android's own code instead of coming
 * back here.
 */
package com.dev.app.pro.halim.hafize;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of an activity's managed dialogs (robolectric.properties names it): Android's own
 * showDialog, which prepares the dialog on every show, and removeDialog and dismissDialog, which
 * dismiss it. Robolectric's ShadowActivity prepares a dialog only once and dismisses none.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(AndroidDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(AndroidDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(AndroidDialogs.class, activity).removeDialog(id);
	}

	/**
	 * Through reflector, each method here calls the Activity method with the same signature on the
	 * real object, bypassing this shadow.
	 */
	@ForType(Activity.class)
	interface AndroidDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
