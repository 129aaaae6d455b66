package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheScreensByTitleAndOpensTheChosenOne() {
		Host host = new Host();
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		int row = -1;
		for (int i = 0; i < screens.getCount(); i++) {
			if (launcher.getString(R.string.Audio591044_activity_title).equals(screens.getItemAtPosition(i).toString())) {
				row = i;
			}
		}
		screens.performItemClick(screens.getChildAt(row), row, row);
		assertEquals("com.dev.app.pro.halim.hafize.Audio591044", org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}
}
