package com.dev.app.pro.halim.hafize;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens (the other activities of its manifest) by their titles
 * and opens the one chosen. The screens' Up comes back here (R.array.activity_000_classes).
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {
	private final List<String> screenClassNames = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<CharSequence> titles = new ArrayList<>();
		try {
			PackageManager packageManager = getPackageManager();
			for (ActivityInfo screen : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (!screen.name.equals(getClass().getName())) {
					screenClassNames.add(screen.name);
					titles.add(screen.loadLabel(packageManager));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ListView screens = (ListView) findViewById(R.id.screens);
		screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		screens.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
