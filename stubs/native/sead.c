/*
 * Stand-in for the native sound engine sead of game 1 (com.valvirio.android_googleplay.sead.Sead,
 * used by dq1_gp Sound), written from its Java callers. It plays nothing: it keeps each player's
 * state as the engine would. A player holds one sound from load to release; play starts it, and it
 * exists until it is stopped or its length has played. Having no audio, the stand-in takes the
 * length the loaded sound's bytes hold as 16-bit stereo PCM at 44.1 kHz (176.4 bytes a millisecond);
 * a sound of no bytes (game 1's sound table holds none here) lasts a second, as a short jingle would.
 * Pausing, and suspending the engine, stop the clock of a sound. Volumes fade linearly.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define FN(name) Java_com_valvirio_android_1googleplay_sead_Sead_##name

typedef struct {
	double length;    /* ms of sound the buffer holds */
	int loaded;
	int playing;
	int paused;
	double played;    /* ms played before the last start or resume */
	double started;   /* engine clock at the last start or resume */
	float volume, fadeFrom, fadeTo;
	double fadeStart, fadeLength;
} Player;

static int running;
static int suspended;
static double suspendedAt;
static double offset; /* ms the engine spent suspended */

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	double t = ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
	return (suspended ? suspendedAt : t) - offset;
}

static Player *player(jlong handle) {
	return (Player *) (intptr_t) handle;
}

/* Ends the sound once its length has played. */
static void advance(Player *p) {
	if (p->playing && !p->paused && p->played + (now() - p->started) >= p->length)
		p->playing = 0;
}

JNIEXPORT jlong JNICALL FN(seadAlloc)(JNIEnv *env, jclass cls, jint bufferSize) {
	Player *p = calloc(1, sizeof(Player));
	if (p == NULL)
		return 0;
	p->length = bufferSize / 176.4;
	p->volume = 1.0f;
	return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL FN(seadInit)(JNIEnv *env, jclass cls) {
	running = 1;
	suspended = 0;
	offset = 0;
}

JNIEXPORT void JNICALL FN(seadSuspend)(JNIEnv *env, jclass cls) {
	if (!suspended) {
		suspendedAt = now() + offset;
		suspended = 1;
	}
}

JNIEXPORT void JNICALL FN(seadResume)(JNIEnv *env, jclass cls) {
	if (suspended) {
		suspended = 0;
		struct timespec ts;
		clock_gettime(CLOCK_MONOTONIC, &ts);
		offset += ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6 - suspendedAt;
	}
}

JNIEXPORT void JNICALL FN(seadTerminate)(JNIEnv *env, jclass cls) {
	running = 0;
	suspended = 0;
}

JNIEXPORT void JNICALL FN(seadLoad)(JNIEnv *env, jclass cls, jlong handle, jobject assets, jstring name, jbyteArray data, jboolean enabled) {
	Player *p = player(handle);
	if (p == NULL)
		return;
	p->loaded = running;
	jsize bytes = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	p->length = bytes > 0 ? bytes / 176.4 : 1000;
	p->playing = 0;
	p->paused = 0;
}

JNIEXPORT void JNICALL FN(seadPlay)(JNIEnv *env, jclass cls, jlong handle, jfloat volume) {
	Player *p = player(handle);
	if (p == NULL || !p->loaded)
		return;
	p->playing = 1;
	p->paused = 0;
	p->played = 0;
	p->started = now();
	p->volume = p->fadeTo = volume;
	p->fadeLength = 0;
}

JNIEXPORT jint JNICALL FN(seadIsExist)(JNIEnv *env, jclass cls, jlong handle) {
	Player *p = player(handle);
	if (p == NULL)
		return 0;
	advance(p);
	return p->playing;
}

JNIEXPORT void JNICALL FN(seadPause)(JNIEnv *env, jclass cls, jlong handle, jint flag) {
	Player *p = player(handle);
	if (p == NULL)
		return;
	advance(p);
	if (!p->playing)
		return;
	if (flag && !p->paused) {
		p->played += now() - p->started;
		p->paused = 1;
	} else if (!flag && p->paused) {
		p->started = now();
		p->paused = 0;
	}
}

JNIEXPORT jint JNICALL FN(seadIsPaused)(JNIEnv *env, jclass cls, jlong handle) {
	Player *p = player(handle);
	return p != NULL && p->playing && p->paused;
}

JNIEXPORT void JNICALL FN(seadStop)(JNIEnv *env, jclass cls, jlong handle) {
	Player *p = player(handle);
	if (p != NULL) {
		p->playing = 0;
		p->paused = 0;
	}
}

JNIEXPORT void JNICALL FN(seadSetVolume)(JNIEnv *env, jclass cls, jlong handle, jfloat volume, jint fadeMsec) {
	Player *p = player(handle);
	if (p == NULL)
		return;
	double t = now();
	/* the volume a running fade has reached becomes the start of the new one */
	if (p->fadeLength > 0 && t < p->fadeStart + p->fadeLength)
		p->volume = p->fadeFrom + (p->fadeTo - p->fadeFrom) * (float) ((t - p->fadeStart) / p->fadeLength);
	else
		p->volume = p->fadeTo;
	p->fadeFrom = p->volume;
	p->fadeTo = volume;
	p->fadeStart = t;
	p->fadeLength = fadeMsec > 0 ? fadeMsec : 0;
	if (fadeMsec <= 0)
		p->volume = volume;
}

JNIEXPORT void JNICALL FN(seadRelease)(JNIEnv *env, jclass cls, jlong handle, jboolean enabled) {
	free(player(handle));
}
