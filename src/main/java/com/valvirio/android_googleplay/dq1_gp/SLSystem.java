package com.valvirio.android_googleplay.dq1_gp;

import android.app.Activity;
import android.content.Context;

/**
 * The game's activity as the engine sees it.
 */
class SLSystem {
    /** Closes the game's activity, as when the portal has been started in its place. */
    static void finishActivity() {
        Context context = SLFunc.getContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
