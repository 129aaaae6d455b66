/*
 * Drives the launcher and the app's screens through ScreenDriver and Host. The tests open a screen
 * by title, navigate up, follow the player's notification, and recreate a screen while a row's
 * info dialog is open.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Built before the rule because fields initialize in order, so ScreenDriver gets a Host that
	 * is already current.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	@Test
	public void listsTheScreensByTitleAndOpensTheChosenOne() {
		Activity screen = user.openFromLauncher(R.string.Audio591044_activity_title);
		assertEquals("com.dev.app.pro.halim.hafize.Audio591044", screen.getClass().getName());
	}

	@Test
	public void upFromAScreenComesBackToTheLauncher() {
		Activity screen = user.openFromLauncher(R.string.Audio591044_activity_title);
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		// Clicks each ImageButton whose description matches the toolbar's navigation description,
		// which identifies it as the up button.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
				child.performClick();
			}
		}
		// The up click only asks for Activity000; startedActivity takes that request and starts
		// it.
		assertEquals(Activity000.class, host.startedActivity().getClass());
		assertTrue(screen.isFinishing());
	}

	/** The player's notification brings the user back to the screen that plays, on screens whose managers differ. */
	@Test
	public void theNotificationOfWhatPlaysOpensItsScreen() throws Exception {
		// Each pair is a screen title and the number passed with it to open.
		int[][] screensAndRows = { { R.string.Audio591044_activity_title, 4 }, { R.string.Audio595882_activity_title, 3 } };
		for (int[] titleAndRows : screensAndRows) {
			Activity screen = user.open(titleAndRows[0], titleAndRows[1]);
			user.play(screen, 0);
			// Sending the first notification's contentIntent asks to start an activity, which
			// startedActivity then starts.
			shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
			Activity reopened = host.startedActivity();
			assertEquals(screen.getClass(), reopened.getClass());
			assertTrue(reopened.getIntent().getBooleanExtra("fromNotification", false));
			// Closing the activities after each pair leaves nothing running for the next screen.
			host.closeActivities();
		}
	}

	/** On every screen the device turns while an asset's info is read, before the screen has its playlist again; the info shows. */
	@Test
	public void turningWhileAnAssetsInfoIsReadShowsIt() {
		int[] screens = { R.string.Audio591044_activity_title, R.string.Audio591046_activity_title, R.string.Audio591050_activity_title,
				R.string.Audio591052_activity_title, R.string.Audio591055_activity_title, R.string.Audio591060_activity_title,
				R.string.Audio591063_activity_title, R.string.Audio595857_activity_title, R.string.Audio595879_activity_title,
				R.string.Audio595880_activity_title, R.string.Audio595881_activity_title, R.string.Audio595882_activity_title };
		for (int title : screens) {
			// Audio591044 gets 4 and every other screen gets 3, the same second argument as in the
			// notification test.
			Activity screen = user.open(title, title == R.string.Audio591044_activity_title ? 4 : 3);
			String row = ScreenDriver.text(ScreenDriver.rows(screen).getChildAt(0), R.id.row_title);
			user.tapRowMenuItem(screen, 0, 6);
			host.recreate(screen);
			// The screen's title is the assert message, so a failure names the screen; the dialog
			// must show the row title read before turning.
			assertEquals(screen.getString(title), row, user.dialogText(R.id.title_text));
			host.closeActivities();
		}
	}
}
