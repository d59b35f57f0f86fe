/*
 * Moves one coordinate between min and max by step, which is speed times direction, on each init
 * call, and clamps it at the end it heads for. A non-negative direction heads for max and a
 * negative one for min. With looping on, the call after reaching the end restarts from the
 * opposite end. loopCount counts arrivals at an end, and rewind puts the value back at the start
 * for the current direction. The one-argument setters recompute step; the two-argument forms given
 * false leave step unchanged until computeStep runs.
 */
package com.valvirio.android_googleplay.dq2_gp;

/** 一次元座標制御クラスです。*/
public class SLFrameCtrl extends SLObject
{
	public SLFrameCtrl()
	{
		setup();
	}

	/** 現在の座標値を取得します。*/
	public float getValue()
	{
		return value;
	}

	/** 座標値の最大を取得します。*/
	public float getMax()
	{
		return max;
	}

	/** 座標値の移動方向を設定します。*/
	public void setDirection(float direction)
	{
		this.setDirection(direction, true);
	}

	public void setDirection(float direction, boolean setStep)
	{
		this.direction = direction;
		if (setStep)
		{
			this.computeStep();
		}
	}

	/** 座標値の移動速度を設定します。*/
	public void setSpeed(float speed)
	{
		this.setSpeed(speed, true);
	}

	public void setSpeed(float speed, boolean setStep)
	{
		this.speed = speed;
		if (setStep)
		{
			this.computeStep();
		}
	}

	public void setMax(float value)
	{
		max = value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public void setLoop(boolean isLoop)
	{
		if (isLoop)
		{
			flags |= kLoop;
		}
		else
		{
			flags &= ~kLoop;
		}
	}

	public void rewind()
	{
		if (direction >= 0f)
		{
			this.setValue(min);
		}
		else
		{
			this.setValue(max);
		}
		loopCount = 0;
	}

	/**
     * 座標値が移動方向の終端に達しているかを返します。
     * 
     * @return true: 座標値が終端値である。 false: それ以外（ループ中を含む）。
     */
	public boolean isFinished()
	{
		boolean isDone;
		if ((flags & kLoop) != 0)
		{
			//loop always playing
			isDone = false;
		}
		else
		{
			if (direction >= 0f)
			{
				// Exact equality holds because init clamps the value onto the end.
				isDone = (value == max);
			}
			else
			{
				isDone = (value == min);
			}
		}
		return isDone;
	}

	/** 座標値の現在の状態を更新し、終端に達しているかを返します。*/
	public boolean init()
	{
		if (!stopped)
		{
			float oldValue = value;
			if ((flags & kLoop) != 0)
			{
				//loop always playing
				if (direction >= 0f)
				{
					// Example with min 0, max 10 and step 4: the values run 4, 8, 10, then the
					// next call wraps to 0 and adds the step, giving 4. After a wrap, min itself
					// is never returned.
					if (value == max)
					{
						value = min;
					}
				}
				else
				{
					if (value == min)
					{
						value = max;
					}
				}
			}
			value += step;
			if (direction >= 0f)
			{
				if (value >= max)
				{
					value = max;
					// Counts only when the value actually moved onto the end, so repeated calls
					// while resting at max don't add to loopCount.
					if (value > oldValue)
					{
						++loopCount;
					}
				}
			}
			else if (direction < 0f)
			{
				if (value <= min)
				{
					value = min;
					if (value < oldValue)
					{
						++loopCount;
					}
				}
			}
		}
		return isFinished();
	}

	private void setup()
	{
		resetState();
	}

	private void resetState()
	{
		loopCount = 0;
		value = 0f;
		min = 0f;
		max = 0f;
		stopped = false;
		flags = 0;
		// The two-argument forms skip computeStep until both fields are set; step is then computed
		// once, as 1.
		setSpeed(1f, false);
		setDirection(1f, false);
		computeStep();
	}

	/** 1フレームあたりの座標値の移動量を計算します。*/
	protected void computeStep()
	{
		step = speed * direction;
	}

	protected float value;

	protected float min;

	protected float max;

	protected float speed;

	protected float direction;

	protected float step;

	protected boolean stopped;

	protected int loopCount;

	protected short flags;

	private static final short kLoop = 0x01;

	public void setSpeedAndStep(float speed)
	{
		setSpeed(speed, true);
	}

	public void setDirectionAndStep(float direction)
	{
		setDirection(direction, true);
	}
}
