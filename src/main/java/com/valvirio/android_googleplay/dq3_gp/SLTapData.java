/*
 * Holds one finger's press and release timestamps and a running tap count.
 * SLTouchPanel.onTouchEvent writes the two times, and SLTouchPanel.update turns short presses into
 * taps and clears the count after a pause.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLTapData {
    public long downTime;
    public long upTime;
    public int tapCount;

    public SLTapData() {
        reset();
    }

    public static SLTapData[] createArray(int n) {
        SLTapData[] arr = new SLTapData[n];
        int i = 0;
        while (i < n) {
            arr[i] = new SLTapData();
            i++;
        }
        return arr;
    }

    public void reset() {
        this.downTime = 0L;
        this.upTime = 0L;
        this.tapCount = 0;
    }
}
