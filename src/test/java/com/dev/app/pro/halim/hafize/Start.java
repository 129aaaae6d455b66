/*
 * Runs as a JUnit test but works as a console entry point. It prints the launcher's title and each
 * of its rows. When the screen property matches a row, either as a label or as an activity class
 * name turned into its label, it opens that screen and prints the texts of each laid-out row. With
 * no match it stops after printing the list.
 */
package com.dev.app.pro.halim.hafize;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (see README): starts the app as a user does and
 * prints the launcher's list; given a screen's title or class name (-Dscreen=...), taps it in the
 * list and prints the screen's rows once they show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity launcher = host.launch();
		String screen = System.getProperty("screen", "");
		PackageManager packageManager = launcher.getPackageManager();
		for (ActivityInfo activity : packageManager.getPackageInfo(launcher.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			// A class name such as -Dscreen=Foo becomes that activity's label. With the default
			// empty value the test is endsWith("."), which no activity name meets, so nothing
			// changes.
			if (activity.name.endsWith("." + screen)) {
				screen = activity.loadLabel(packageManager).toString();
			}
		}
		System.out.println(launcher.getTitle());
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		int chosen = -1;
		for (int i = 0; i < screens.getCount(); i++) {
			System.out.println("  " + screens.getItemAtPosition(i));
			// If several rows match, the last one is opened.
			if (screens.getItemAtPosition(i).toString().equals(screen)) {
				chosen = i;
			}
		}
		if (chosen < 0) {
			return;
		}
		screens.performItemClick(screens.getChildAt(chosen), chosen, chosen);
		Activity opened = host.startedActivity();
		RecyclerView rows = (RecyclerView) opened.findViewById(R.id.recycler);
		// The wait is on the adapter's item count, not on laid-out children, so the loop below
		// prints only the rows laid out at that moment.
		host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		System.out.println(opened.getTitle());
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("  " + texts(rows.getChildAt(i)).trim());
		}
	}

	/**
	 * Walks the views depth-first and joins each TextView's text with two trailing spaces, in
	 * layout order; other leaf views add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "  ";
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}
}
