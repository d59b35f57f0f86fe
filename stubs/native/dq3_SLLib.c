/*
 * Stand-in for the native library dq3_SLLib of game 3 (dq3_gp: SLFunc, SLFile, SLBinary,
 * SLBitmap), written from its Java callers. The buffer registry keeps real copies of the bytes;
 * the archive decoding is the encoding this project defines for dq3 archives (see _decode4); GL
 * uploads do nothing, as GLES20 does nothing under Robolectric.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) Java_com_valvirio_android_1googleplay_dq3_1gp_##cls##_##name
#define MAX_BUFFERS 1024

static jbyte *buffers[MAX_BUFFERS];
static jint sizes[MAX_BUFFERS];

JNIEXPORT jstring JNICALL FN(SLFunc, GetCompileDate)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, __DATE__);
}

JNIEXPORT jstring JNICALL FN(SLFunc, GetCompileTime)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, __TIME__);
}

JNIEXPORT jint JNICALL FN(SLFile, ReleaseBuffer)(JNIEnv *env, jclass cls, jint handle) {
	if (handle < 0 || handle >= MAX_BUFFERS || buffers[handle] == NULL)
		return -1;
	free(buffers[handle]);
	buffers[handle] = NULL;
	sizes[handle] = 0;
	return 0;
}

JNIEXPORT void JNICALL FN(SLFile, ReleaseBufferAll)(JNIEnv *env, jclass cls) {
	for (int i = 0; i < MAX_BUFFERS; i++)
		FN(SLFile, ReleaseBuffer)(env, cls, i);
}

JNIEXPORT void JNICALL FN(SLFile, InitBuffer)(JNIEnv *env, jclass cls) {
	FN(SLFile, ReleaseBufferAll)(env, cls);
}

/* SLResData calls it as (data, 0, length): the bytes data[start .. start+length) are copied. */
JNIEXPORT jint JNICALL FN(SLFile, RegistBuffer)(JNIEnv *env, jclass cls, jbyteArray data, jint start, jint length) {
	if (data == NULL || start < 0 || length < 0 || start + length > (*env)->GetArrayLength(env, data))
		return -1;
	for (int i = 0; i < MAX_BUFFERS; i++) {
		if (buffers[i] != NULL)
			continue;
		buffers[i] = malloc(length > 0 ? length : 1);
		if (buffers[i] == NULL)
			return -1;
		(*env)->GetByteArrayRegion(env, data, start, length, buffers[i]);
		sizes[i] = length;
		return i;
	}
	return -1;
}

/* Copies up to size bytes from offset in the buffer into data at start; returns the count. */
JNIEXPORT jint JNICALL FN(SLFile, ReadBuffer)(JNIEnv *env, jclass cls, jint handle, jint offset, jbyteArray data, jint start, jint size) {
	if (handle < 0 || handle >= MAX_BUFFERS || buffers[handle] == NULL || offset < 0 || start < 0 || size < 0)
		return 0;
	jint room = (*env)->GetArrayLength(env, data) - start;
	jint n = sizes[handle] - offset;
	if (n > size)
		n = size;
	if (n > room)
		n = room;
	if (n <= 0)
		return 0;
	(*env)->SetByteArrayRegion(env, data, start, n, buffers[handle] + offset);
	return n;
}

/*
 * The dq3 archive encoding: each byte is XORed with the key byte that its position in the file
 * picks, key byte (position % 4) of the little-endian key. offset is the file position of
 * buffer[0], so any window of the file decodes alone. Encoding and decoding are the same step.
 */
JNIEXPORT void JNICALL FN(SLBinary, _1decode4)(JNIEnv *env, jobject obj, jbyteArray buffer, jint key, jint size, jint offset) {
	jint n = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (jint i = 0; i < n; i++)
		b[i] ^= (jbyte) (key >> (8 * ((offset + i) & 3)));
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}

/* The same encoding with a key of size bytes. */
JNIEXPORT void JNICALL FN(SLBinary, _1decode)(JNIEnv *env, jobject obj, jbyteArray buffer, jbyteArray key, jint size, jint notUse) {
	if (size <= 0)
		return;
	jint n = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	for (jint i = 0; i < n; i++)
		b[i] ^= k[i % size];
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}

/* A palette texture upload to the bound GL texture: there is no GL here, so nothing is uploaded. */
JNIEXPORT void JNICALL FN(SLBitmap, TexImage2D_1Palette)(JNIEnv *env, jclass cls, jint textureWidth, jint textureHeight,
		jint width, jint height, jbyteArray paletteIndices, jbyteArray palette) {
}
