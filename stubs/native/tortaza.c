/*
 * Stand-in for libTortaza, the SDK's native streaming core (loaded by
 * com.tortaza.sdk.internal.NativeLibrary with System.loadLibrary("Tortaza")). Written from its Java
 * callers; it talks to the dispatcher stand-in in stubs/server over this session protocol:
 *
 * Plain TCP to the port mapper host/port of the 492-byte NativeConfig (host at 16, port at 14).
 * Every message is a frame: 1 byte type, 4 bytes big-endian payload length, payload.
 * Native -> server: 1 HELLO (the NativeConfig bytes, sent first), 2 START_STREAM (int32 type,
 *   int32 orientation), 3 STOP_STREAM, 4 VIDEO (raw frame), 5 AUDIO (audio frame), 6 STATUS
 *   (108-byte DeviceStatus), 7 AUDIO_START (int64), 8 VIDEO_START (int64), 9 ROTATE (int32),
 *   10 BYE (then close). All numbers big-endian.
 * Server -> native: 64 SESSION (20-byte session id, uint16 camera-server port, int32 feature
 *   bits), 65 REFUSED (int32 error state, then the server closes), 66 STREAMING (int32 1 or 0).
 *   The server closing the socket = session lost.
 *
 * Every state change goes to onSoftCamStatusEvent(ByteBuffer, int) as a 62-byte little-endian
 * NativeStatus record, from the session thread: 102, then 103 (session id, port) or an error
 * (121 unreachable, 122/124/125 refused, 126 other), 103 with isStreaming on STREAMING and once a
 * second while streaming with the measured bitrate, 104 when the session is lost.
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define CONFIG_SIZE 492
#define STATUS_SIZE 62

enum { HELLO = 1, START_STREAM, STOP_STREAM, VIDEO, AUDIO, STATUS, AUDIO_START, VIDEO_START,
       ROTATE, BYE, SESSION = 64, REFUSED, STREAMING };

typedef struct {
    int fd, ready, stopping, streaming;
    unsigned char config[CONFIG_SIZE];
    char session_id[20];
    int port, ceiling;
    long long stream_start, tick_start;
    int tick_bytes, frames, bytes;
} session_t;

static JavaVM *g_vm;
static jobject g_obj;
static jmethodID g_on_status;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;   /* socket writes and state */
static pthread_mutex_t g_report = PTHREAD_MUTEX_INITIALIZER; /* no report after stopSoftCam */
static session_t *g_cur;
static int g_features = -1;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void put_be(unsigned char *p, unsigned long long v, int n) {
    for (int i = n - 1; i >= 0; i--, v >>= 8) p[i] = (unsigned char) v;
}

static unsigned long long get_be(const unsigned char *p, int n) {
    unsigned long long v = 0;
    for (int i = 0; i < n; i++) v = v << 8 | p[i];
    return v;
}

static void put_le(unsigned char *p, unsigned int v, int n) {
    for (int i = 0; i < n; i++, v >>= 8) p[i] = (unsigned char) v;
}

static int write_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        p += n;
        len -= n;
    }
    return 0;
}

static int read_all(int fd, void *buf, size_t len) {
    char *p = buf;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n <= 0) return -1;
        p += n;
        len -= n;
    }
    return 0;
}

/* Caller holds g_lock. A failed write drops the socket; the session thread then reports 104. */
static int send_frame(session_t *s, int type, const void *payload, size_t len) {
    unsigned char head[5];
    head[0] = (unsigned char) type;
    put_be(head + 1, len, 4);
    if (write_all(s->fd, head, 5) || write_all(s->fd, payload, len)) {
        shutdown(s->fd, SHUT_RDWR);
        return -1;
    }
    s->tick_bytes += 5 + len;
    if (s->streaming) s->bytes += 5 + len;
    return 0;
}

/* Sends to the current established session, if any. */
static int send_current(int type, const void *payload, size_t len) {
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    if (g_cur && g_cur->ready) {
        ret = send_frame(g_cur, type, payload, len);
        if (ret == 0 && type == VIDEO && g_cur->streaming) g_cur->frames++;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

static void send_array(JNIEnv *env, int type, jbyteArray data, jint len) {
    if (len < 0 || len > (*env)->GetArrayLength(env, data)) return;
    void *copy = malloc(len ? len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, copy);
    send_current(type, copy, len);
    free(copy);
}

static void build_status(session_t *s, int state, int bitrate, unsigned char *rec) {
    memset(rec, 0, STATUS_SIZE);
    put_le(rec, state, 4);
    put_le(rec + 8, state == 103 && s->streaming, 4);
    put_le(rec + 12, bitrate, 4);
    put_le(rec + 16, s->ceiling, 4);
    put_le(rec + 24, s->frames, 4);
    put_le(rec + 28, s->bytes, 4);
    if (s->streaming) put_le(rec + 32, (now_ms() - s->stream_start) / 1000, 4);
    if (state == 103) {
        memcpy(rec + 40, s->session_id, 20);
        put_le(rec + 60, s->port, 2);
    }
}

static void call_java(JNIEnv *env, unsigned char *rec) {
    jobject buf = (*env)->NewDirectByteBuffer(env, rec, STATUS_SIZE);
    if (buf == NULL) return;
    (*env)->CallVoidMethod(env, g_obj, g_on_status, buf, 0);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, buf);
}

/* Called from the session thread, never while holding g_lock. */
static void report(JNIEnv *env, session_t *s, int state, int bitrate) {
    unsigned char rec[STATUS_SIZE];
    pthread_mutex_lock(&g_report);
    pthread_mutex_lock(&g_lock);
    build_status(s, state, bitrate, rec);
    int stopping = s->stopping;
    pthread_mutex_unlock(&g_lock);
    if (!stopping && g_obj) call_java(env, rec);
    pthread_mutex_unlock(&g_report);
}

/* Resolves and connects; returns the socket or -1. */
static int open_socket(session_t *s) {
    char host[129], port[8];
    struct addrinfo hints = {0}, *res, *ai;
    int fd = -1;
    memcpy(host, s->config + 16, 128);
    host[128] = 0;
    snprintf(port, sizeof port, "%u", s->config[14] | s->config[15] << 8);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        pthread_mutex_lock(&g_lock);
        s->fd = fd;
        pthread_mutex_unlock(&g_lock);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        pthread_mutex_lock(&g_lock);
        s->fd = -1;
        close(fd);
        pthread_mutex_unlock(&g_lock);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads one server frame; payloads longer than buf are skipped. Returns the type or -1. */
static int read_frame(int fd, unsigned char *buf, size_t size, size_t *len) {
    unsigned char head[5], skip[256];
    if (read_all(fd, head, 5)) return -1;
    size_t n = get_be(head + 1, 4);
    *len = n < size ? n : size;
    if (read_all(fd, buf, *len)) return -1;
    for (n -= *len; n > 0; n -= n < sizeof skip ? n : sizeof skip)
        if (read_all(fd, skip, n < sizeof skip ? n : sizeof skip)) return -1;
    return head[0];
}

static void run_session(JNIEnv *env, session_t *s) {
    unsigned char buf[64];
    size_t len;
    int type, fd;

    report(env, s, 102, 0);
    fd = open_socket(s);
    if (fd < 0) {
        report(env, s, 121, 0);
        return;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    pthread_mutex_lock(&g_lock);
    int sent = s->stopping ? -1 : send_frame(s, HELLO, s->config, CONFIG_SIZE);
    pthread_mutex_unlock(&g_lock);
    if (sent) {
        report(env, s, 126, 0);
        return;
    }
    type = read_frame(fd, buf, sizeof buf, &len);
    if (type == REFUSED && len >= 4) {
        report(env, s, (int) get_be(buf, 4), 0);
        return;
    }
    if (type != SESSION || len < 26) {
        report(env, s, 126, 0);
        return;
    }
    pthread_mutex_lock(&g_lock);
    memcpy(s->session_id, buf, 20);
    s->port = (int) get_be(buf + 20, 2);
    g_features = (int) get_be(buf + 22, 4);
    s->ready = 1;
    pthread_mutex_unlock(&g_lock);
    report(env, s, 103, 0);

    for (;;) {
        struct pollfd p = { fd, POLLIN, 0 };
        int timeout = -1;
        pthread_mutex_lock(&g_lock);
        int streaming = s->streaming;
        long long tick = s->tick_start;
        pthread_mutex_unlock(&g_lock);
        if (streaming) {
            long long elapsed = now_ms() - tick;
            if (elapsed >= 1000) {
                pthread_mutex_lock(&g_lock);
                int bitrate = (int) (s->tick_bytes * 8000LL / elapsed);
                s->tick_bytes = 0;
                s->tick_start = now_ms();
                pthread_mutex_unlock(&g_lock);
                report(env, s, 103, bitrate);
                continue;
            }
            timeout = (int) (1000 - elapsed);
        }
        int r = poll(&p, 1, timeout);
        if (r == 0) continue;
        if (r < 0 || (type = read_frame(fd, buf, sizeof buf, &len)) < 0) break;
        if (type == STREAMING && len >= 4) {
            pthread_mutex_lock(&g_lock);
            s->streaming = get_be(buf, 4) == 1;
            if (s->streaming) {
                s->frames = s->bytes = s->tick_bytes = 0;
                s->stream_start = s->tick_start = now_ms();
            }
            pthread_mutex_unlock(&g_lock);
            report(env, s, 103, 0);
        }
    }
    pthread_mutex_lock(&g_lock);
    s->streaming = 0;
    pthread_mutex_unlock(&g_lock);
    report(env, s, 104, 0);
}

static void *session_thread(void *arg) {
    session_t *s = arg;
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "Tortaza session", NULL };
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args);
    run_session(env, s);
    pthread_mutex_lock(&g_lock);
    if (g_cur == s) g_cur = NULL;
    if (s->fd >= 0) close(s->fd);
    pthread_mutex_unlock(&g_lock);
    free(s);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_session(void) {
    pthread_mutex_lock(&g_lock);
    session_t *s = g_cur;
    g_cur = NULL;
    if (s) {
        s->stopping = 1;
        if (s->ready) send_frame(s, BYE, NULL, 0);
        if (s->fd >= 0) shutdown(s->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&g_lock);
    /* waits for a report in progress, so none reaches Java after this */
    pthread_mutex_lock(&g_report);
    pthread_mutex_unlock(&g_report);
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_registerJNICallbacks(
        JNIEnv *env, jobject thiz, jobject obj) {
    (*env)->GetJavaVM(env, &g_vm);
    jclass cls = (*env)->GetObjectClass(env, obj);
    pthread_mutex_lock(&g_report);
    if (g_obj) (*env)->DeleteGlobalRef(env, g_obj);
    g_obj = (*env)->NewGlobalRef(env, obj);
    g_on_status = (*env)->GetMethodID(env, cls, "onSoftCamStatusEvent", "(Ljava/nio/ByteBuffer;I)V");
    pthread_mutex_unlock(&g_report);
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_startSoftCam(
        JNIEnv *env, jobject thiz, jbyteArray config) {
    pthread_t thread;
    if ((*env)->GetArrayLength(env, config) < CONFIG_SIZE) return;
    stop_session();
    session_t *s = calloc(1, sizeof *s);
    s->fd = -1;
    (*env)->GetByteArrayRegion(env, config, 0, CONFIG_SIZE, (jbyte *) s->config);
    s->ceiling = (s->config[226] | s->config[227] << 8) * 1000;
    pthread_mutex_lock(&g_lock);
    g_cur = s;
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&thread, NULL, session_thread, s) == 0) {
        pthread_detach(thread);
    } else {
        pthread_mutex_lock(&g_lock);
        g_cur = NULL;
        pthread_mutex_unlock(&g_lock);
        free(s);
    }
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_stopSoftCam(JNIEnv *env, jobject thiz) {
    stop_session();
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_startStream(
        JNIEnv *env, jobject thiz, jint type, jint orientation) {
    unsigned char p[8];
    put_be(p, (unsigned int) type, 4);
    put_be(p + 4, (unsigned int) orientation, 4);
    send_current(START_STREAM, p, 8);
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_stopStream(JNIEnv *env, jobject thiz) {
    send_current(STOP_STREAM, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_checkSoftCamStatus(JNIEnv *env, jobject thiz) {
    unsigned char rec[STATUS_SIZE];
    pthread_mutex_lock(&g_lock);
    session_t *s = g_cur;
    if (s) build_status(s, s->ready ? 103 : 102, 0, rec);
    pthread_mutex_unlock(&g_lock);
    if (s && g_obj) call_java(env, rec);
}

JNIEXPORT jint JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_sendRawVideoFrame(
        JNIEnv *env, jobject thiz, jbyteArray data, jint len) {
    /* the frame is copied and sent at once, so Java may reuse its buffer (-1) */
    send_array(env, VIDEO, data, len);
    return -1;
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_rotateVideo(JNIEnv *env, jobject thiz, jint param) {
    unsigned char p[4];
    put_be(p, (unsigned int) param, 4);
    send_current(ROTATE, p, 4);
}

JNIEXPORT jint JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_getServerConfiguration(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int features = g_features;
    pthread_mutex_unlock(&g_lock);
    return features;
}

JNIEXPORT jint JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_sendRawAudioFrame(
        JNIEnv *env, jobject thiz, jbyteArray data, jint len) {
    send_array(env, AUDIO, data, len);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_sendEncAudioFrame(
        JNIEnv *env, jobject thiz, jbyteArray data, jint len) {
    send_array(env, AUDIO, data, len);
    return 0;
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_sendSoftcamPhoneStatus(
        JNIEnv *env, jobject thiz, jbyteArray data) {
    send_array(env, STATUS, data, (*env)->GetArrayLength(env, data));
}

static void send_time(int type, jlong time) {
    unsigned char p[8];
    put_be(p, (unsigned long long) time, 8);
    send_current(type, p, 8);
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_doSendAudioStartTime(
        JNIEnv *env, jobject thiz, jlong time) {
    send_time(AUDIO_START, time);
}

JNIEXPORT void JNICALL Java_com_tortaza_sdk_internal_NativeLibrary_doSendVideoStartTime(
        JNIEnv *env, jobject thiz, jlong time) {
    send_time(VIDEO_START, time);
}
