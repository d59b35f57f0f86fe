/*
 * Paces the game loop to a target frame rate of at most 60. setFps spreads 1000 ms over fpsLimit
 * per-frame durations. tick waits until the current slot's duration has passed since the previous
 * tick. addFrameTime keeps a newest-first history of frame times. getFrameScale gives the number
 * of 60 fps frames that each real frame stands for. tick needs setFps to have run first, since
 * only setFps allocates frameDurations.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.util.ArrayList;

public class SLFps extends SLObject {
	private ArrayList<Long> history;
	static final int BASE_RATE = 60;
	private int fpsLimit;
	private int frameIndex;
	private int[] frameDurations;
	private long lastTime;
	private float rate;

	public SLFps() {
		history = new ArrayList<Long>(BASE_RATE);
		initState();
	}

	public SLFps(int fps) {
		history = new ArrayList<Long>(BASE_RATE);
		initState();
		setFps(fps);
	}

	private void initState() {
		clearState();
	}

	private void clearState() {
		lastTime = 0;
		fpsLimit = BASE_RATE;
		frameDurations = null;
		frameIndex = 0;
	}

	public void tick() {
		// frameIndex % fpsLimit walks the duration slots cyclically, so over any fpsLimit
		// consecutive ticks the waits add up to one second.
		int frameTime = frameDurations[frameIndex % fpsLimit];

		for( ;; ) {
			long currentTime = SLFunc.nowMillis();
			// Вычисляем время кадра
			int elapsed = (int)(currentTime - lastTime);
			// Если время кадра - отрицательное, сбросить время
			if( elapsed < 0 ) {
				// A negative elapsed time means the clock moved backwards; the timer restarts from
				// now without waiting.
				lastTime = currentTime;
				break;
			}

			if( elapsed >= frameTime ) {
				lastTime = currentTime;
				break;
			}

			// Sleeps for 3 ms less than the time remaining and then re-reads the clock, spinning
			// through the last 3 ms or less. For example, with a frameTime of 33 and 10 ms
			// elapsed, it sleeps 20 ms and loops again.
			int sleepTime = frameTime - elapsed;
			if( sleepTime <= 3 ) {
				continue;
			}
			try {
				Thread.sleep(sleepTime - 3);
			} catch(Exception e) {}
		}

		frameIndex++;
	}

	/**
	 * Clamps diff up to the shortest frame time (1000 / fpsLimit, which is 16 at 60 fps). Inserts
	 * at the front so the history runs newest first, and keeps at most fpsLimit entries by
	 * dropping the oldest.
	 */
	public void addFrameTime(long diff) {
		long minFrame = 1000 / fpsLimit;
		if( diff < minFrame ) {
			diff = minFrame;
		}

		if( history.size() >= fpsLimit ) {
			history.remove(fpsLimit - 1);
		}

		history.add(0, Long.valueOf(diff));
		frameIndex++;
	}

	public boolean setFps(int fps) {
		boolean result = true;
		clearState();
		fpsLimit = fps;
		if( fpsLimit < 1 ) {
			fpsLimit = 1;
			result = false;
		}
		if( fpsLimit > BASE_RATE ) {
			fpsLimit = BASE_RATE;
			result = false;
		}
		// Example: fps 7 gives a base of 142 and an extra of 6. Each step adds 6/7 to sum, and
		// each time sum passes 1 a slot becomes 143.
		int base = 1000 / fpsLimit;
		frameDurations = new int[fpsLimit];
		int extra = 1000 % fpsLimit;
		float step = (float)extra / fpsLimit;
		float sum = 0;

		for( int i = 0; i < frameDurations.length; i++ ) {
			frameDurations[i] = base;
			sum += step;
			if( sum > 1.0f ) {
				frameDurations[i]++;
				sum -= 1.0f;
				extra--;
			}
			// The last slot takes whatever extra remains, so the slots always total exactly 1000
			// ms. For fps 7 that is 142 followed by six slots of 143.
			if( i == frameDurations.length - 1 ) {
				frameDurations[i] += extra;
				extra = 0;
			}
		}

		lastTime = SLFunc.nowMillis();
		// At 30 fps each frame stands for 2.0 base frames.
		rate = BASE_RATE / (float)fpsLimit;
		return result;
	}

	public float getFrameScale() {
		return rate;
	}
}
