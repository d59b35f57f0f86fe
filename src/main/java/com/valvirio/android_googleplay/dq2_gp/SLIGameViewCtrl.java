/*
 * Declares the per-frame tick that SLGameView implements.
 */
package com.valvirio.android_googleplay.dq2_gp;

interface SLIGameViewCtrl
{
    public void tick();
}
