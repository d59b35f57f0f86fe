/*
 * Paces a frame loop to a target rate and keeps statistics of measured frame times. setTargetFps
 * splits one second into targetFps whole-millisecond intervals that sum to 1000. init then waits
 * out the interval of the current frame, cycling through the intervals by frameCount. getStep
 * reports how many 60 Hz ticks one frame stands for, and addFrameTime with measureFps keeps a
 * rolling average of frame lengths. setTargetFps must run before init, because init reads the
 * interval table it builds.
 */
package com.valvirio.android_googleplay.dq2_gp;

import java.util.ArrayList;

public class SLFps extends SLObject
{
	public SLFps()
	{
		setup();
	}

	public SLFps(int targetFps)
	{
		setup();
		setTargetFps(targetFps);
	}

    public void addFrameTime(long frameTime)
    {
        // Times shorter than one target interval are raised to it, which also keeps the average in
        // measureFps above zero.
        long minFrameTime = 1000 / (long)targetFps;
        if (frameTime < minFrameTime)
        {
            frameTime = minFrameTime;
        }
        // Newest times go to the front; once targetFps entries are held, the oldest at the end is
        // dropped, so the list never exceeds targetFps.
        if (frameTimes.size() >= targetFps)
        {
            frameTimes.remove(targetFps-1);
        }
        frameTimes.add(0, frameTime);
        ++frameCount;
    }

    public boolean setTargetFps(int targetFps)
    {
        boolean result = true;
        initialize();
        this.targetFps = targetFps;
        // Out-of-range rates are clamped to 1..60, and the clamp is reported by a false return.
        if (this.targetFps < 1)
        {
            this.targetFps = 1;
            result = false;
        }
        if (this.targetFps > 60)
        {
            this.targetFps = 60;
            result = false;
        }
        // Example at 16 fps: the base is 62 ms with remainder 8, so sum grows by 0.5 each slot. It
        // passes 1.0 at every even index from 2 to 14, adding 7 ms, and the last slot takes the 1
        // ms still left. That gives eight 63 ms and eight 62 ms intervals, 1000 in total.
        int intFrameIntervals = 1000 / this.targetFps;
        frameIntervals = new int[this.targetFps];
        int restFps = 1000 % this.targetFps;
        float decFrameIntervals = (float)restFps / (float)this.targetFps;
        float sum = 0;
        for (int i = 0; i < frameIntervals.length; ++i)
        {
            frameIntervals[i] = intFrameIntervals;
            sum += decFrameIntervals;
            if (sum > 1.0f)
            {
                ++frameIntervals[i];
                sum -= 1.0f;
                --restFps;
            }
            if (i == frameIntervals.length - 1)
            {
                frameIntervals[i] += restFps;
                restFps = 0;
            }
        }
        lastFrameTime = SLFunc.currentTimeMillis();
        // At 30 fps each frame covers 2.0 ticks.
        fps = 60.0f / (float)this.targetFps;
        return result;
    }

    public void init()
    {
        // The interval depends on the frame's position within the second, so the uneven intervals
        // repeat every targetFps frames.
        int frameInterval = frameIntervals[frameCount % targetFps];
        while (true)
        {
            long currentFrameTime = SLFunc.currentTimeMillis();
            int t = (int)(currentFrameTime - lastFrameTime);
            // A negative difference, from the clock going back, ends the wait at once just like an
            // elapsed interval.
            if ((0 <= t) && (t < frameInterval))
            {
                // Sleeps until 3 ms before the deadline and polls for the rest. Example: interval
                // 33 with 10 ms elapsed sleeps 20 ms.
                if (frameInterval - t > 3)
                {
                    try {
                        Thread.sleep(frameInterval - t - 3);
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
            else
            {
                // The next frame is timed from the moment this wait ended, so any lateness of this
                // frame is not carried into the next.
                lastFrameTime = currentFrameTime;
                break;
            }
        }
        ++frameCount;
    }

    /** 60 Hz ticks per frame, the step animations advance by. */
    public float getStep()
    {
        return fps;
    }


    public int measureFps() {
        long result = 0;
        if (!frameTimes.isEmpty())
        {
            long summary = 0;
            for (int i = 0; i < frameTimes.size(); ++i)
            {
                summary += frameTimes.get(i);
            }
            // Integer average of the held times. Example: 40 and 50 ms average 45 and give 22 fps.
            result = 1000 / (summary / frameTimes.size());
        }
        return (int)result;
    }

    private void initialize()
    {
        lastFrameTime = 0;
        targetFps = 60;
        frameIntervals = null;
        frameCount = 0;
    }

    private void setup()
    {
        initialize();
    }


    private float fps;
    private int targetFps;
    private int[] frameIntervals;
    private int frameCount;
    private long lastFrameTime;
    private ArrayList<Long> frameTimes = new ArrayList<Long>(60);

    public int getTargetFrameRate()
    {
        return targetFps;
    }

    public float getCurrentFps()
    {
        return measureFps();
    }
}
