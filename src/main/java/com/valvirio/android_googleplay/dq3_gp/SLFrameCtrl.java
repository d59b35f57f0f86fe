/*
 * Steps a float value between min and max by step, which is speed times direction, as a frame
 * counter for animations. update advances the value, clamps it at the end it is heading toward,
 * counts loops and reports whether it has finished. When bit 0 of flags (the loop flag) is set,
 * the value wraps back to the start instead of finishing. isPaused and advance both call update,
 * so they also move the value.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLFrameCtrl extends SLObject {
	protected float value;
	protected float min;
	protected float max;
	protected float speed;
	protected float step;
	protected float direction;
	protected int loops;
	protected boolean frozen;
	protected short flags;

	public SLFrameCtrl() {
		setup();
	}

	private void setup() {
		resetFields();
	}

	private void resetFields() {
		loops = 0;
		value = 0;
		min = 0;
		max = 0;
		frozen = false;
		flags = 0;
		// Passing false defers recalc until the single call below, which leaves step at 1.
		setSpeed(1, false);
		setDirection(1, false);
		recalc();
	}

	public void setValue(float val) {
		value = val;
	}

	/**
	 * With updateFlag false, the direction is stored but step keeps its old value until recalc
	 * runs.
	 */
	public void setDirection(float dir, boolean updateFlag) {
		direction = dir;
		if( updateFlag ) {
			recalc();
		}
	}

	public void setLoop(boolean enable) {
		if( enable ) {
			flags |= 0x0001;
		} else {
			// Masks off bit 0 only, leaving the other flag bits as they were.
			flags &= 0xFFFE;
		}
	}

	/**
	 * Example: with min 0, max 10, speed 3 and direction 1, successive updates give 3, 6, 9 and
	 * then 10, which is clamped, sets loops to 1 and finishes. With the loop flag set, the next
	 * update wraps 10 back to 0 before stepping to 3.
	 */
	public boolean update() {
		if( frozen == false ) {
			float prevValue = value;
			
			if( (flags & 0x0001) != 0 ) {
				if( direction >= 0 ) {
					if( value == max ) {
						value = min;
					}
				} else {
					if( value == min ) {
						value = max;
					}
				}
			}
			
			value += step;
			if( direction >= 0 ) {
				if( value >= max ) {
					value = max;
					// loops increases only when the step actually reached the end from inside the
					// range; a value already held at max adds nothing.
					if( value > prevValue ) {
						loops++;
					}
				}
			} else {
				if( direction < 0 && value <= min ) {
					value = min;
					if( value < prevValue ) {
						loops++;
					}
				}
			}
		}
		return isFinished();
	}

	public void setFps(float newMax) {
		max = newMax;
	}

	public void setSpeed(float spd, boolean updateFlag) {
		speed = spd;
		if( updateFlag ) {
			recalc();
		}
	}

	/**
	 * Never true while looping. Otherwise it is true when the value sits exactly on the end the
	 * direction points to.
	 */
	public boolean isFinished() {
		boolean result = false;
		if( (flags & 0x0001) != 0 ) {
			result = false;
		} else if( direction >= 0 ) {
			result = (value == max);
		} else {
			result = (value == min);
		}
		return result;
	}

	/**
	 * Puts the value at the end the direction starts from and zeroes the loop count.
	 */
	public void start() {
		if( direction >= 0 ) {
			setValue(min);
		} else {
			setValue(max);
		}
		loops = 0;
	}

	public void setRate(float dir) {
		setDirection(dir, true);
	}

	public void setSpeed(float spd) {
		setSpeed(spd, true);
	}

	protected void recalc() {
		step = speed * direction;
	}

	public float getFrame() {
		return value;
	}

	public float getFrameCount() {
		return max;
	}

	public void setFrame(float val) {
		setValue(val);
	}

	public boolean isPaused() {
		return update();
	}

	public boolean advance() {
		return update();
	}

	public boolean isChanged() {
		return isFinished();
	}

	public void setFrameRate(float newMax) {
		setFps(newMax);
	}
}
