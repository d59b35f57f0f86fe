/*
 * Paces a frame loop to a target rate of 1 to 60 frames per second and reports a speed scale
 * relative to 60. setTargetFps builds a one-second table of frame slots, and initialize then
 * blocks until the current slot has elapsed since the previous frame. record keeps a newest-first
 * history of frame durations. frameCount is shared by record and initialize and picks the slot.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.util.ArrayList;

class SLFps extends SLObject {
	/* ==== Instance Variables ==== */
	private int[] frameTimings;
	private long lastFrameTime;
	private int frameCount;
	private int targetFps;
	private ArrayList<Long> frameHistory = new ArrayList<Long>(60);
	private float speedScale;

	/* ==== Constructors ==== */
	public SLFps() {
		init();
	}

	/* ==== Constructors ==== */
	public SLFps(int fps) {
		init();
		setTargetFps(fps);
	}

	/* ==== Public Methods ==== */
	public void record(long deltaTime) {
		// Durations shorter than one frame are raised to it, e.g. 33 ms at 30 fps.
		final long minFrameTime = 1000 / targetFps;
		if (deltaTime < minFrameTime) {
			deltaTime = minFrameTime;
		}
		// History is capped at targetFps entries by dropping the oldest before inserting at the
		// front.
		if (frameHistory.size() >= targetFps) {
			frameHistory.remove(targetFps - 1);
		}
		frameHistory.add(0, Long.valueOf(deltaTime));
		frameCount++;
	}

	/* ==== Public Methods ==== */
	public boolean setTargetFps(int fps) {
		boolean result = true;

		// reset clears frameTimings and frameCount, so the table below is rebuilt from slot 0.
		reset();

		targetFps = fps;
		if (targetFps < 1) {
			result = false;
			targetFps = 1;
		}
		if (targetFps > 60) {
			result = false;
			targetFps = 60;
		}

		// spread the remainder of 1000 ms over the frames of one second
		int frameInterval = 1000 / targetFps;
		frameTimings = new int[targetFps];
		int leftover = 1000 % targetFps;
		float accum = 0f;
		float increment = leftover / (float) targetFps;
		int leftoverRemaining = leftover;
		for (int i = 0; i < frameTimings.length; i++) {
			frameTimings[i] = frameInterval;
			accum += increment;
			if (accum > 1.0f) {
				frameTimings[i]++;
				accum -= 1.0f;
				leftoverRemaining--;
			}
			// The last slot takes whatever remainder is left, so the slots always sum to
			// frameInterval * targetFps + leftover = 1000 ms; at 30 fps that is 30 * 33 + 10.
			if (i == frameTimings.length - 1) {
				frameTimings[i] += leftoverRemaining;
				leftoverRemaining = 0;
			}
		}

		lastFrameTime = SLFunc.currentTimeMillis();

		// At 30 fps this is 2.0, so one frame's movement covers two 60 fps frames.
		speedScale = 60.0f / targetFps;
		return result;
	}

	/* ==== Public Methods ==== */
	public void initialize() {
		// Needs frameTimings, which only setTargetFps creates.
		final int targetDelay = frameTimings[frameCount % targetFps];
		long currentTime = 0;

		boolean done = false;
		while (!done) {
			currentTime = SLFunc.currentTimeMillis();
			int elapsed = (int) (currentTime - lastFrameTime);
			// A negative elapsed time ends the wait; when more than 3 ms remain the thread sleeps
			// all but 3 ms, otherwise it spins.
			if (elapsed >= 0 && elapsed < targetDelay) {
				int paramValue = targetDelay - elapsed;
				if (paramValue > 3) {
					paramValue -= 3;
					long paramValue0 = paramValue;
					try {
						Thread.sleep(paramValue0);
					} catch (Exception ignored) {
					}
				}
			} else {
				done = true;
			}
		}
		lastFrameTime = currentTime;
		frameCount++;
	}

	/* ==== Public Methods ==== */
	public float getFrameTime() {
		return speedScale;
	}

	public float getFrameRate() {
		return getFrameTime();
	}

	public float getCurrent() {
		return getFrameTime();
	}

	/* ==== Private Methods ==== */
	private void init() {
		reset();
	}

	/* ==== Private Methods ==== */
	private void reset() {
		lastFrameTime = 0;
		targetFps = 60;
		frameTimings = null;
		frameCount = 0;
	}
}
