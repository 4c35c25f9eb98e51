/*
 * Repeats a callback on the main looper: each pass of the inner loop runs tick and then reposts
 * itself, so ticks continue until stop removes the pending post.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkTicker {
	static final long PERIOD_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			BlinkTicker.this.tick.run();
			BlinkTicker.this.handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTicker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Clearing any pending post first means a second start restarts the timer instead of
		// running two loops; the first tick comes one period later, not at once.
		this.handler.removeCallbacks(this.loop);
		this.handler.postDelayed(this.loop, PERIOD_MS);
	}

	public void stop() {
		this.handler.removeCallbacks(this.loop);
	}
}
