/*
 * Stand-in for the native sound engine dq2_SLSound of game 2 (dq2_gp SLSound), written from its
 * Java callers. Nothing is heard: it keeps what the engine keeps, the added data (its length), the
 * created sounds with their data, play, pause and volume state, and it lets a started sound run for
 * as long as its data would play (one poll per 2940 bytes, 1/30 s of 44.1 kHz 16-bit mono).
 * Handles start at 1; 0 means failure.
 */
#include <jni.h>

#define FN(name) Java_com_valvirio_android_1googleplay_dq2_1gp_SLSound_##name
#define DATA 1024
#define SOUNDS 64

static jint dataLength[DATA + 1];
static struct {
	jint data;
	jint playing;
	jint paused;
	jint polls;
	jfloat volume;
} sounds[SOUNDS + 1];
static jint initialized;
static jint suspended;

static jint valid(jint s) {
	return s > 0 && s <= SOUNDS && sounds[s].data != 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1AudioInitialize)(JNIEnv *env, jclass cls) {
	for (int i = 0; i <= DATA; i++)
		dataLength[i] = 0;
	for (int i = 0; i <= SOUNDS; i++)
		sounds[i].data = 0;
	initialized = 1;
	suspended = 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1Terminate)(JNIEnv *env, jclass cls) {
	FN(SdSoundSystem_1AudioInitialize)(env, cls);
	initialized = 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1Suspend)(JNIEnv *env, jclass cls) {
	suspended = 1;
	return 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1Resume)(JNIEnv *env, jclass cls) {
	suspended = 0;
	return 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1AddData)(JNIEnv *env, jclass cls, jbyteArray data) {
	if (!initialized || data == NULL || (*env)->GetArrayLength(env, data) == 0)
		return 0;
	for (int i = 1; i <= DATA; i++) {
		if (dataLength[i] == 0) {
			dataLength[i] = (*env)->GetArrayLength(env, data);
			return i;
		}
	}
	return 0;
}

/* Removes the data and every sound made from it. */
JNIEXPORT jint JNICALL FN(SdSoundSystem_1RemoveDataSync)(JNIEnv *env, jclass cls, jint data, jint flg) {
	if (data <= 0 || data > DATA || dataLength[data] == 0)
		return -1;
	for (int s = 1; s <= SOUNDS; s++)
		if (sounds[s].data == data)
			sounds[s].data = 0;
	dataLength[data] = 0;
	return 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1CreateSound)(JNIEnv *env, jclass cls, jint data, jint flg) {
	if (data <= 0 || data > DATA || dataLength[data] == 0)
		return 0;
	for (int s = 1; s <= SOUNDS; s++) {
		if (sounds[s].data == 0) {
			sounds[s].data = data;
			sounds[s].playing = 0;
			sounds[s].paused = 0;
			sounds[s].volume = 1.0f;
			sounds[s].polls = dataLength[data] / 2940 + 1;
			return s;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1SoundCtrl_1Start)(JNIEnv *env, jclass cls, jint s, jint flg) {
	if (!valid(s))
		return -1;
	sounds[s].playing = 1;
	return 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1SoundCtrl_1Stop)(JNIEnv *env, jclass cls, jint s, jint flg) {
	if (valid(s))
		sounds[s].data = 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1StopAllSounds)(JNIEnv *env, jclass cls, jint flg) {
	for (int s = 1; s <= SOUNDS; s++)
		sounds[s].data = 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1SoundCtrl_1SetPause)(JNIEnv *env, jclass cls, jint s, jint pause, jint flg) {
	if (valid(s))
		sounds[s].paused = pause != 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1SoundCtrl_1SetVolume)(JNIEnv *env, jclass cls, jint s, jfloat volume, jint flg) {
	if (valid(s))
		sounds[s].volume = volume < 0.0f ? 0.0f : volume > 1.0f ? 1.0f : volume;
}

JNIEXPORT jfloat JNICALL FN(SdSoundSystem_1SoundCtrl_1GetVolume)(JNIEnv *env, jclass cls, jint s) {
	return valid(s) ? sounds[s].volume : 0.0f;
}

/* 1 while the sound still plays; each poll of a playing, unpaused sound uses up 1/30 s of it. */
JNIEXPORT jint JNICALL FN(SdSoundSystem_1SoundCtrl_1IsExist)(JNIEnv *env, jclass cls, jint s) {
	if (!valid(s))
		return 0;
	if (sounds[s].playing && !sounds[s].paused && !suspended && --sounds[s].polls <= 0) {
		sounds[s].data = 0;
		return 0;
	}
	return 1;
}
