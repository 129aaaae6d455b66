package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private final Host host = new Host();
	private final ScreenDriver user = new ScreenDriver(host);

	@After
	public void tearDown() {
		host.closeActivities();
	}

	@Test
	public void listsTheScreensByTitleAndOpensTheChosenOne() {
		Activity screen = user.openFromLauncher(R.string.Audio591044_activity_title);
		assertEquals("com.dev.app.pro.halim.hafize.Audio591044", screen.getClass().getName());
	}

	@Test
	public void upFromAScreenComesBackToTheLauncher() {
		Activity screen = user.openFromLauncher(R.string.Audio591044_activity_title);
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
				child.performClick();
			}
		}
		assertEquals(Activity000.class, host.startedActivity().getClass());
		assertTrue(screen.isFinishing());
	}
}
