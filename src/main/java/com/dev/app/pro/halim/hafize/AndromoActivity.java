package com.dev.app.pro.halim.hafize;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' superclass. Its onCreate sets up the screen: the screen's own content view
 * (setContentView()), the toolbar as the action bar, and Up to the parent screen. It holds the
 * hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Says whether a screen's parent, the first of getParentClassNamesArray() that is an activity
	 * of this app, can be reached.
	 */
	public static class AndromoParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/** The options menu; menuWithDefaults is false in every screen and adds nothing here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuWithDefaults) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// back to the parent's instance below this screen, or a new one
			startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Intent getParentIntent() {
		for (String className : getParentClassNamesArray()) {
			ComponentName parent = new ComponentName(this, className);
			try {
				getPackageManager().getActivityInfo(parent, 0);
				return new Intent().setComponent(parent);
			} catch (PackageManager.NameNotFoundException e) {
				// not an activity of this app; try the next name
			}
		}
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	/** Called when a toolbar colour swatch is known; -1 means no colour. */
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
	}

	/** Ads load through AdHelper, a stand-in that shows none, so nothing calls this here. */
	public void onDelayedAdLoad() {
	}
}
