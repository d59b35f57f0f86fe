/*
 * Per-frame callback that SLOpenGLView.onDrawFrame invokes on its controller.
 */
package com.valvirio.android_googleplay.dq3_gp;

interface SLIGameViewCtrl {
    public void update();
}
