package com.valvirio.android_googleplay.dq1_gp;

/**
 * Moves value between minValue and maxValue by step (speed * rate) on each update() call. The
 * sign of rate gives the direction, and 0 counts as forward. Flag bit 1 makes it loop.
 */
class SLFrameCtrl extends SLObject {
	/* ==== Instance Variables ==== */
	protected float minValue;
	protected float maxValue;
	protected float value;
	protected float step;
	protected short flags;
	protected boolean paused;
	protected float speed;
	protected float rate;
	protected int cycleCount;

	/* ==== Constructors ==== */
	public SLFrameCtrl() {
		init();
	}

	/* ==== Public Methods ==== */
	public void setValue(float value) {
		this.value = value;
	}

	/* ==== Public Methods ==== */
	public void setRate(float rate, boolean indirect) {
		this.rate = rate;
		if (indirect) {
			// With indirect false, step keeps its old value until recomputeStep runs.
			recomputeStep();
		}
	}

	/* ==== Public Methods ==== */
	public void setPingPong(boolean value) {
		if (value) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}

	/* ==== Public Methods ==== */
	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	/* ==== Public Methods ==== */
	public void setSpeed(float speed, boolean indirect) {
		this.speed = speed;
		if (indirect) {
			recomputeStep();
		}
	}

	/* ==== Public Methods ==== */
	public boolean update() {
		// Advances one step unless paused, and returns whether the end has been reached.
		if (!paused) {
			float previous = value;

			// when looping, restart from the opposite end once the end is reached
			if ((flags & 1) != 0) {
				if (rate >= 0.0f) {
					if (value == maxValue) {
						value = minValue;
					}
				} else if (value == minValue) {
					value = maxValue;
				}
			}

			// Overshoot is clamped to the end value in the current direction.
			value += step;
			if (rate >= 0.0f) {
				if (value >= maxValue) {
					value = maxValue;
					// A cycle is counted only when this step moved onto the end. Sitting at the
					// end adds nothing.
					if (value > previous) {
						cycleCount++;
					}
				}
			} else if (rate < 0.0f) {
				if (value <= minValue) {
					value = minValue;
					if (value < previous) {
						cycleCount++;
					}
				}
			}
		}
		return isFinished();
	}

	/* ==== Public Methods ==== */
	public void setRate(float rate) {
		setRate(rate, true);
	}

	/* ==== Public Methods ==== */
	public boolean isFinished() {
		boolean result = true;
		// In looping mode this never reports finished. Otherwise it is finished exactly at the end
		// the rate is heading toward.
		if ((flags & 1) != 0) {
			result = false;
		} else if (rate >= 0.0f) {
			if (value != maxValue) {
				result = false;
			}
		} else if (value != minValue) {
			result = false;
		}
		return result;
	}

	/* ==== Public Methods ==== */
	public void rewind() {
		// Rewinding puts the value at the start for the current direction.
		if (rate >= 0.0f) {
			setValue(minValue);
		} else {
			setValue(maxValue);
		}
		cycleCount = 0;
	}

	/* ==== Public Methods ==== */
	public void setSpeed(float speed) {
		setSpeed(speed, true);
	}

	/* ==== Protected Methods ==== */
	protected void recomputeStep() {
		step = speed * rate;
	}

	/* ==== Public Methods ==== */
	public float getValue() {
		return value;
	}

	/* ==== Public Methods ==== */
	public float getMaxValue() {
		return maxValue;
	}

	/* ==== Private Methods ==== */
	private void resetState() {
		cycleCount = 0;
		value = 0.0f;
		minValue = 0.0f;
		maxValue = 0.0f;
		paused = false;
		flags = 0;
		// Passing false avoids computing step twice; it is computed once below.
		setSpeed(1.0f, false);
		setRate(1.0f, false);
		recomputeStep();
	}

	/* ==== Private Methods ==== */
	private void init() {
		resetState();
	}
}
