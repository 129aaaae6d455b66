/*
 * Repeats the tick through one self-reposting runnable on a main-looper Handler, so every tick
 * runs on the UI thread.
 */
package com.dev.app.pro.halim.hafize;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread from start() until stop(); the screens use it
 * to blink the current time while playback is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLISECS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Clearing first makes a second start restart the chain instead of doubling it; the first
		// tick waits one full interval.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MILLISECS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
