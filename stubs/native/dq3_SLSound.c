/*
 * Stand-in for the native sound engine dq3_SLSound of game 3 (dq3_gp SLSound), written from its
 * Java callers. It plays nothing: it keeps the registered data and each sound's state (exists,
 * paused, volume) as the engine would. A sound exists from CreateSound until it is stopped or its
 * data is removed. Ids start at 1; 0 means failure.
 */
#include <jni.h>

#define FN(name) Java_com_valvirio_android_1googleplay_dq3_1gp_SLSound_##name
#define MAX_DATA 1024
#define MAX_SOUNDS 64

static int dataUsed[MAX_DATA + 1];
static struct {
	int data;
	int paused;
	float volume;
} sounds[MAX_SOUNDS + 1];
static int running;
static int suspended;

static int validSound(int sound) {
	return sound > 0 && sound <= MAX_SOUNDS && sounds[sound].data != 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1AudioInitialize)(JNIEnv *env, jclass cls) {
	for (int i = 0; i <= MAX_DATA; i++)
		dataUsed[i] = 0;
	for (int i = 0; i <= MAX_SOUNDS; i++)
		sounds[i].data = 0;
	running = 1;
	suspended = 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1AddData)(JNIEnv *env, jclass cls, jbyteArray data) {
	if (!running || data == NULL || (*env)->GetArrayLength(env, data) == 0)
		return 0;
	for (int i = 1; i <= MAX_DATA; i++) {
		if (!dataUsed[i]) {
			dataUsed[i] = 1;
			return i;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1CreateSound)(JNIEnv *env, jclass cls, jint dataId, jint mode) {
	if (dataId <= 0 || dataId > MAX_DATA || !dataUsed[dataId])
		return 0;
	for (int i = 1; i <= MAX_SOUNDS; i++) {
		if (sounds[i].data == 0) {
			sounds[i].data = dataId;
			sounds[i].paused = 0;
			sounds[i].volume = 1.0f;
			return i;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1SoundCtrl_1Start)(JNIEnv *env, jclass cls, jint sound, jint mode) {
	if (!validSound(sound))
		return 0;
	sounds[sound].paused = 0;
	return 1;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1SoundCtrl_1SetVolume)(JNIEnv *env, jclass cls, jint sound, jfloat volume, jint mode) {
	if (validSound(sound))
		sounds[sound].volume = volume;
}

JNIEXPORT jfloat JNICALL FN(SdSoundSystem_1SoundCtrl_1GetVolume)(JNIEnv *env, jclass cls, jint sound) {
	return validSound(sound) ? sounds[sound].volume : 0.0f;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1SoundCtrl_1SetPause)(JNIEnv *env, jclass cls, jint sound, jint paused, jint mode) {
	if (validSound(sound))
		sounds[sound].paused = paused;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1SoundCtrl_1Stop)(JNIEnv *env, jclass cls, jint sound, jint mode) {
	if (validSound(sound))
		sounds[sound].data = 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1SoundCtrl_1IsExist)(JNIEnv *env, jclass cls, jint sound) {
	return validSound(sound);
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1RemoveDataSync)(JNIEnv *env, jclass cls, jint dataId, jint mode) {
	if (dataId <= 0 || dataId > MAX_DATA || !dataUsed[dataId])
		return 0;
	for (int i = 1; i <= MAX_SOUNDS; i++) {
		if (sounds[i].data == dataId)
			sounds[i].data = 0;
	}
	dataUsed[dataId] = 0;
	return 1;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1StopAllSounds)(JNIEnv *env, jclass cls, jint mode) {
	for (int i = 1; i <= MAX_SOUNDS; i++)
		sounds[i].data = 0;
}

JNIEXPORT void JNICALL FN(SdSoundSystem_1Terminate)(JNIEnv *env, jclass cls) {
	FN(SdSoundSystem_1AudioInitialize)(env, cls);
	running = 0;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1Suspend)(JNIEnv *env, jclass cls) {
	suspended = 1;
	return 1;
}

JNIEXPORT jint JNICALL FN(SdSoundSystem_1Resume)(JNIEnv *env, jclass cls) {
	suspended = 0;
	return 1;
}
