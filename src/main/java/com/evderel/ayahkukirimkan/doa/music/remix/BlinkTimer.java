package com.evderel.ayahkukirimkan.doa.music.remix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period from start() until stop(); the audio screens
 * use it to make the elapsed time blink while paused.
 */
public class BlinkTimer {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	/**
	 * Reposts itself after each tick. Checking running ends the loop even when tick calls stop,
	 * because the repost comes after tick.
	 */
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a timer that already runs goes on as it is. */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes one period after start, not at once.
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
