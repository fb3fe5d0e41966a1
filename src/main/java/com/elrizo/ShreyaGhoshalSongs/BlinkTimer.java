/*
 * Repeats a given action on the main thread: task runs it and re-posts itself every interval ms
 * for as long as running stays true, and stop() clears the flag and drops any pending post.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every interval ms while running. The owner starts it by
 * posting task and setting running; stop() ends it.
 */
public class BlinkTimer {

	public boolean running;
	public Handler handler = new Handler(Looper.getMainLooper());
	public Runnable task;
	public long interval = 500;

	public BlinkTimer(final Runnable runnable) {
		this.task = new Runnable() {

			@Override
			public void run() {
				runnable.run();
				if (BlinkTimer.this.running) {
					BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
				}
			}
		};
	}

	public void stop() {
		this.running = false;
		this.handler.removeCallbacks(this.task);
	}
}
