/*
 * Wraps a native library loaded as "sead", with one native handle per instance and engine-wide
 * init, suspend, resume and terminate calls. Every call into native code holds the static lock, so
 * all instances are serialized against each other and against changes to engine state. The playing
 * and paused flags cache the last known state. While the engine is suspended, isExist and isPaused
 * return these cached values instead of querying native code, and load and release pass !suspended
 * to the native side.
 */
package com.valvirio.android_googleplay.sead;

import android.content.res.AssetManager;

public class Sead {
	static {
		System.loadLibrary("sead");
	}
	private long nativeHandle;
	private boolean playing;
	private boolean paused;
	
	private static Object lock = new Object();
	private static volatile boolean suspended = false;
	
	private static native long seadAlloc(int bufferSize);
	private static native void seadSuspend();
	private static native void seadTerminate();
	private static native void seadInit();
	private static native void seadResume();
	private static native void seadLoad(long handle, AssetManager manager, String name, byte[] data, boolean enabled);
	private static native void seadPlay(long handle, float volume);
	private static native int  seadIsExist(long handle);
	private static native void seadPause(long handle, int flag);
	private static native int  seadIsPaused(long handle);
	private static native void seadStop(long handle);
	private static native void seadSetVolume(long handle, float volume, int fadeMsec);
	private static native void seadRelease(long handle, boolean enabled);
	
	public Sead(int bufferSize) {
		nativeHandle = seadAlloc(bufferSize);
		playing = false;
		paused = false;
	}
	
	/** native_seadを初期化します。*/
	public static synchronized void initEngine() {
		synchronized (lock) {
			seadInit();
			suspended = false;
		}
	}
	
	/** native_seadのスレッドを停止します。*/
	public static synchronized void suspendEngine() {
		synchronized (lock) {
			seadSuspend();
			suspended = true;
		}
	}
	
	/** native_seadのスレッドを再開します。*/
	public static void resumeEngine() {
		synchronized (lock) {
			seadResume();
			suspended = false;
		}
	}
	
	/** native_seadを終了します。*/
	public static void terminateEngine() {
		synchronized (lock) {
			seadTerminate();
			suspended = false;
		}
	}
	
	public void play(float volume) {
		synchronized (lock) {
			// Volume is divided by 100 before it reaches native code, so 80 becomes 0.8f;
			// setVolume does the same with an int.
			seadPlay(nativeHandle, volume / 100.0f);
			playing = true;
			paused = false;
		}
	}
	
	public void setVolume(int volume, int fadeMsec) {
		synchronized (lock) {
			seadSetVolume(nativeHandle, volume / 100.0f, fadeMsec);
		}
	}
	
	public void load(AssetManager manager, String devCode, byte[] buffer) {
		synchronized (lock) {
			seadLoad(nativeHandle, manager, devCode, buffer, !suspended);
			playing = false;
			paused = false;
		}
	}
	
	public void release() {
		synchronized (lock) {
			seadRelease(nativeHandle, !suspended);
			// Zeroing the handle marks the instance as released, and any later call passes 0 to
			// native code.
			nativeHandle = 0;
		}
	}
	
	public boolean isExist() {
		synchronized (lock) {
			if(!suspended){
				playing = (seadIsExist(nativeHandle) != 0);
			}
			return playing;
		}
	}
	
	public void stop() {
		synchronized (lock) {
			seadStop(nativeHandle);
			playing = false;
			paused = false;
		}
	}
	
	public void pause() {
		synchronized (lock) {
			// Pause and resume check the native pause state first, so a repeated pause or resume
			// makes no native call and leaves paused unchanged.
			if (seadIsPaused(nativeHandle) == 0) {
				seadPause(nativeHandle, 1);
				paused = true;
			}
		}
	}
	
	public void resume() {
		synchronized (lock) {
			if (seadIsPaused(nativeHandle) != 0) {
				seadPause(nativeHandle, 0);
				paused = false;
			}
		}
	}
	
	public boolean isPaused() {
		synchronized (lock) {
			if(!suspended){
				paused = (seadIsPaused(nativeHandle) != 0);
			}
			return paused;
		}
	}
}
