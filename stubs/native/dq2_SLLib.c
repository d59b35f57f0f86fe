/*
 * Stand-in for the native library dq2_SLLib of game 2 (dq2_gp: SLBinary, SLBitmap, SLFile,
 * SLFunc), written from its Java callers. _decode4 undoes the archive encoding this project defines
 * for game 2's archives (the generator stubs/server/data/sqmk/res/dq2a.py writes it); the buffer
 * registry keeps copies of the bytes; the palette upload has no GL to go to under Robolectric.
 */
#include <jni.h>
#include <stdlib.h>

#define FN(cls, name) Java_com_valvirio_android_1googleplay_dq2_1gp_##cls##_##name
#define BUFFERS 256

static jbyte *registry[BUFFERS];
static jint lengths[BUFFERS];

/*
 * Game 2's archive encoding: the byte at file position p is XORed with byte (p % 4) of the
 * little-endian key and with (p / 4) & 0xff. flag is the file position of buffer[0], so any slice
 * of the file decodes on its own; encoding is the same operation.
 */
JNIEXPORT void JNICALL FN(SLBinary, _1decode4)(JNIEnv *env, jobject self, jbyteArray buffer, jint key, jint size, jint flag) {
	jint n = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (jint i = 0; i < n; i++) {
		unsigned int p = (unsigned int) (flag + i);
		b[i] ^= (jbyte) (((unsigned int) key >> (8 * (p & 3))) ^ (p >> 2));
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}

/* The same encoding with a key of size bytes: byte (p % size) of key. */
JNIEXPORT void JNICALL FN(SLBinary, _1decode)(JNIEnv *env, jobject self, jbyteArray buffer, jbyteArray key, jint size, jint flag) {
	if (key == NULL || size <= 0)
		return;
	jint n = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	for (jint i = 0; i < n; i++) {
		unsigned int p = (unsigned int) (flag + i);
		b[i] ^= (jbyte) (k[p % (unsigned int) size] ^ (p >> 2));
	}
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}

/* Uploads an 8-bit paletted image to the bound texture; GLES20 does nothing under Robolectric. */
JNIEXPORT void JNICALL FN(SLBitmap, TexImage2D_1Palette)(JNIEnv *env, jclass cls, jint textureWidth, jint textureHeight,
		jint imageWidth, jint imageHeight, jbyteArray indices, jbyteArray palette) {
}

JNIEXPORT jint JNICALL FN(SLFile, ReleaseBuffer)(JNIEnv *env, jclass cls, jint index) {
	if (index < 0 || index >= BUFFERS || registry[index] == NULL)
		return -1;
	free(registry[index]);
	registry[index] = NULL;
	lengths[index] = 0;
	return 0;
}

JNIEXPORT void JNICALL FN(SLFile, ReleaseBufferAll)(JNIEnv *env, jclass cls) {
	for (jint i = 0; i < BUFFERS; i++)
		FN(SLFile, ReleaseBuffer)(env, cls, i);
}

JNIEXPORT void JNICALL FN(SLFile, InitBuffer)(JNIEnv *env, jclass cls) {
	FN(SLFile, ReleaseBufferAll)(env, cls);
}

/* Keeps a copy of data[index .. index+length) and returns its handle, or -1. */
JNIEXPORT jint JNICALL FN(SLFile, RegistBuffer)(JNIEnv *env, jclass cls, jbyteArray data, jint index, jint length) {
	if (data == NULL || index < 0 || length < 0 || index + length > (*env)->GetArrayLength(env, data))
		return -1;
	for (jint h = 0; h < BUFFERS; h++) {
		if (registry[h] != NULL)
			continue;
		registry[h] = malloc(length > 0 ? length : 1);
		if (registry[h] == NULL)
			return -1;
		(*env)->GetByteArrayRegion(env, data, index, length, registry[h]);
		lengths[h] = length;
		return h;
	}
	return -1;
}

/* Copies at most len bytes from position index of buffer buff into data at off; returns the count. */
JNIEXPORT jint JNICALL FN(SLFile, ReadBuffer)(JNIEnv *env, jclass cls, jint buff, jint index, jbyteArray data, jint off, jint len) {
	if (buff < 0 || buff >= BUFFERS || registry[buff] == NULL || data == NULL || index < 0 || off < 0 || len < 0)
		return 0;
	jint n = lengths[buff] - index;
	jint room = (*env)->GetArrayLength(env, data) - off;
	if (n > len)
		n = len;
	if (n > room)
		n = room;
	if (n <= 0)
		return 0;
	(*env)->SetByteArrayRegion(env, data, off, n, registry[buff] + index);
	return n;
}

JNIEXPORT jstring JNICALL FN(SLFunc, GetCompileTime)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, __TIME__);
}

JNIEXPORT jstring JNICALL FN(SLFunc, GetCompileDate)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, __DATE__);
}
