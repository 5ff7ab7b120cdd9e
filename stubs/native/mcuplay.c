/*
 * Stand-in for libmcuplay, the device's native RTSP player that JniRealtimePlayer loads. The
 * real one decodes the camera's stream; this one accepts any rtsp:// URL and generates moving
 * 24-bit frames of the initialised size (about 25 a second), in BMP row order (bottom-up, BGR),
 * so that the player's own code runs. Captures are written as BMP images, recordings as the raw
 * frames, one after another.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) Java_com_zj_pub_mcu_JniRealtimePlayer_rp_1##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int width = 320, height = 240;
static int connected = 0, playing = 0;
static unsigned frameNo = 0;
static unsigned char *frame = NULL; /* the current frame, width*height*3 bytes */
static FILE *record = NULL;

static void stopRecord(void) {
    if (record) fclose(record);
    record = NULL;
}

static void makeFrame(void) {
    size_t size = (size_t) width * height * 3;
    if (!frame) frame = malloc(size);
    frameNo++;
    for (int y = 0; y < height; y++) {
        unsigned char *row = frame + (size_t) y * width * 3;
        for (int x = 0; x < width; x++) {
            row[x * 3] = (unsigned char) (x + frameNo * 4);   /* blue */
            row[x * 3 + 1] = (unsigned char) (y + frameNo * 2); /* green */
            row[x * 3 + 2] = (unsigned char) ((x / 40) * 32);   /* red bars */
        }
    }
}

static void putInt(unsigned char *b, int value) {
    for (int i = 0; i < 4; i++) b[i] = (unsigned char) (value >> (8 * i));
}

JNIEXPORT jint JNICALL FN(initilaze2)(JNIEnv *env, jobject self, jint w, jint h) {
    pthread_mutex_lock(&lock);
    width = w;
    height = h;
    free(frame);
    frame = NULL;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jint JNICALL FN(createRtspConn_1fj)(JNIEnv *env, jobject self, jstring url) {
    if (url == NULL) return 0;
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    int ok = strncmp(s, "rtsp://", 7) == 0;
    (*env)->ReleaseStringUTFChars(env, url, s);
    if (ok) usleep(2000000); /* a connection over the network takes its time */
    pthread_mutex_lock(&lock);
    connected = ok;
    pthread_mutex_unlock(&lock);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(play_1fj)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = connected;
    pthread_mutex_unlock(&lock);
    return playing ? 0 : -1;
}

/* Byte 0 is 1 when a frame follows, 0 when the stream gives none. */
JNIEXPORT jbyteArray JNICALL FN(getData)(JNIEnv *env, jobject self) {
    usleep(40000);
    pthread_mutex_lock(&lock);
    jbyteArray out;
    if (!playing) {
        jbyte none = 0;
        out = (*env)->NewByteArray(env, 1);
        (*env)->SetByteArrayRegion(env, out, 0, 1, &none);
    } else {
        jsize size = width * height * 3;
        jbyte flag = 1;
        makeFrame();
        if (record) fwrite(frame, 1, size, record);
        out = (*env)->NewByteArray(env, size + 1);
        (*env)->SetByteArrayRegion(env, out, 0, 1, &flag);
        (*env)->SetByteArrayRegion(env, out, 1, size, (jbyte *) frame);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jint JNICALL FN(playWidth)(JNIEnv *env, jobject self) { return width; }

JNIEXPORT jint JNICALL FN(playHeight)(JNIEnv *env, jobject self) { return height; }

JNIEXPORT jint JNICALL FN(capture)(JNIEnv *env, jobject self, jstring name) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int ok = 0;
    pthread_mutex_lock(&lock);
    FILE *f = frame ? fopen(path, "wb") : NULL;
    if (f) {
        int size = width * height * 3;
        unsigned char header[54] = {'B', 'M'};
        putInt(header + 2, 54 + size);
        putInt(header + 10, 54);
        putInt(header + 14, 40);
        putInt(header + 18, width);
        putInt(header + 22, height);
        header[26] = 1;
        header[28] = 24;
        putInt(header + 34, size);
        ok = fwrite(header, 1, 54, f) == 54 && fwrite(frame, 1, size, f) == (size_t) size;
        ok = (fclose(f) == 0) && ok;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return ok;
}

JNIEXPORT jint JNICALL FN(startRecord)(JNIEnv *env, jobject self, jstring name) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    stopRecord();
    record = fopen(path, "wb");
    int ok = record != NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return ok;
}

JNIEXPORT jint JNICALL FN(stopRecord)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stopRecord();
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jint JNICALL FN(stop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    stopRecord();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(destroy)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    connected = 0;
    stopRecord();
    pthread_mutex_unlock(&lock);
    return 0;
}
