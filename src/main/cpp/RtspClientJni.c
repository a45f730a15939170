/*
 * JNI layer of RtspClient: FFmpeg's libavformat opens the RTSP session and reads the H.264 stream
 * on a thread of its own, which hands the stream to the Java callbacks CFJ_*.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

typedef struct {
    jobject client;         /* global reference to the RtspClient */
    char url[1024];
    int port;
    char user[256];
    char password[256];
    int protocol;           /* 0 RTP over TCP, 1 RTP over UDP */
    pthread_t thread;
    int running;            /* the thread was started and is not joined yet */
    volatile int stop;      /* asks the thread to end */
} Context;

static JavaVM *g_vm;
static jfieldID g_context;
static jmethodID g_on_video_data, g_on_video_info, g_on_result_code;

static Context *get_context(JNIEnv *env, jobject thiz) {
    return (Context *)(intptr_t)(*env)->GetLongField(env, thiz, g_context);
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

static jbyteArray new_byte_array(JNIEnv *env, const uint8_t *data, int size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *)data);
    return array;
}

/* Finds the NAL unit of the given type in Annex B data: returns it without start code, or NULL. */
static const uint8_t *find_nal(const uint8_t *data, int size, int type, int *len) {
    const uint8_t *end = data + size, *nal = NULL;
    for (const uint8_t *p = data; p <= end; p++) {
        int start_code = p + 3 <= end && p[0] == 0 && p[1] == 0 && p[2] == 1;
        if (!start_code && p != end) {
            continue;
        }
        if (nal != NULL && nal < p && (nal[0] & 0x1f) == type) {
            while (p > nal && p[-1] == 0) {
                p--;
            }
            *len = (int)(p - nal);
            return nal;
        }
        nal = p + 3;
        p += 2;
    }
    *len = 0;
    return NULL;
}

static int interrupt_callback(void *opaque) {
    return ((Context *)opaque)->stop;
}

static int play(JNIEnv *env, Context *c, AVFormatContext **format, const char *url) {
    AVDictionary *options = NULL;
    av_dict_set(&options, "rtsp_transport", c->protocol == 1 ? "udp" : "tcp", 0);
    *format = avformat_alloc_context();
    (*format)->interrupt_callback = (AVIOInterruptCB){interrupt_callback, c};
    int ret = avformat_open_input(format, url, NULL, &options);
    av_dict_free(&options);
    if (ret < 0 || (ret = avformat_find_stream_info(*format, NULL)) < 0) {
        return ret;
    }
    int video = av_find_best_stream(*format, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    AVStream *stream = video < 0 ? NULL : (*format)->streams[video];
    if (stream == NULL || stream->codecpar->codec_id != AV_CODEC_ID_H264) {
        return AVERROR_STREAM_NOT_FOUND;
    }
    (*env)->CallVoidMethod(env, c->client, g_on_result_code, (jlong)0);

    AVCodecParameters *par = stream->codecpar;
    int sps_len, pps_len;
    const uint8_t *sps = find_nal(par->extradata, par->extradata_size, 7, &sps_len);
    const uint8_t *pps = find_nal(par->extradata, par->extradata_size, 8, &pps_len);
    jbyteArray sps_array = new_byte_array(env, sps, sps_len);
    jbyteArray pps_array = new_byte_array(env, pps, pps_len);
    (*env)->CallVoidMethod(env, c->client, g_on_video_info, sps_array, sps_len, pps_array, pps_len,
                           par->width, par->height);
    (*env)->DeleteLocalRef(env, sps_array);
    (*env)->DeleteLocalRef(env, pps_array);

    AVPacket *packet = av_packet_alloc();
    while ((ret = av_read_frame(*format, packet)) >= 0) {
        if (packet->stream_index == video) {
            /* pts in units of 100 ns */
            jlong pts = packet->pts == AV_NOPTS_VALUE ? 0
                    : av_rescale_q(packet->pts, stream->time_base, (AVRational){1, 10000000});
            jbyteArray data = new_byte_array(env, packet->data, packet->size);
            (*env)->CallVoidMethod(env, c->client, g_on_video_data, data, packet->size,
                                   (jboolean)((packet->flags & AV_PKT_FLAG_KEY) != 0), pts);
            (*env)->DeleteLocalRef(env, data);
        }
        av_packet_unref(packet);
    }
    av_packet_free(&packet);
    return ret;
}

static void *session(void *arg) {
    Context *c = arg;
    JNIEnv *env;
    char proto[16], auth[512], host[256], path[1024], url[2048];
    int port;
    av_url_split(proto, sizeof(proto), auth, sizeof(auth), host, sizeof(host), &port,
                 path, sizeof(path), c->url);
    if (c->user[0] != '\0') {
        snprintf(auth, sizeof(auth), "%s:%s", c->user, c->password);
    }
    snprintf(url, sizeof(url), "%s://%s%s%s:%d%s", proto, auth, auth[0] ? "@" : "", host, c->port, path);

    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    AVFormatContext *format = NULL;
    int ret = play(env, c, &format, url);
    if (!c->stop) {
        (*env)->CallVoidMethod(env, c->client, g_on_result_code, (jlong)ret);
    }
    avformat_close_input(&format);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeClassInit(JNIEnv *env, jclass clazz) {
    (*env)->GetJavaVM(env, &g_vm);
    g_context = (*env)->GetFieldID(env, clazz, "native_rtsp_client_context", "J");
    g_on_video_data = (*env)->GetMethodID(env, clazz, "CFJ_OnVideoData", "([BIZJ)V");
    g_on_video_info = (*env)->GetMethodID(env, clazz, "CFJ_OnVideoInfo", "([BI[BIII)V");
    g_on_result_code = (*env)->GetMethodID(env, clazz, "CFJ_OnResultCode", "(J)V");
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeInit(JNIEnv *env, jobject thiz) {
    if (get_context(env, thiz) == NULL) {
        Context *c = calloc(1, sizeof(Context));
        c->client = (*env)->NewGlobalRef(env, thiz);
        (*env)->SetLongField(env, thiz, g_context, (jlong)(intptr_t)c);
    }
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeSetLogLevel(JNIEnv *env, jobject thiz, jint level) {
    /* RtspClient's setters have checked the level, the protocol and the user name and password. */
    static const int levels[] = {AV_LOG_QUIET, AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO,
                                 AV_LOG_DEBUG, AV_LOG_TRACE};
    av_log_set_level(levels[level]);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeSetUrl(JNIEnv *env, jobject thiz, jstring url, jint port) {
    Context *c = get_context(env, thiz);
    if (url == NULL) {
        return -1;
    }
    copy_string(env, url, c->url, sizeof(c->url));
    c->port = port;
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeSetUserNamePassWord(JNIEnv *env, jobject thiz,
                                                                        jstring user, jstring password) {
    Context *c = get_context(env, thiz);
    copy_string(env, user, c->user, sizeof(c->user));
    copy_string(env, password, c->password, sizeof(c->password));
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeSetCommunicationProtocol(JNIEnv *env, jobject thiz,
                                                                             jint protocol) {
    get_context(env, thiz)->protocol = protocol;
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeStart(JNIEnv *env, jobject thiz) {
    Context *c = get_context(env, thiz);
    if (c->url[0] == '\0') {
        return -1;
    }
    c->stop = 0;
    c->running = pthread_create(&c->thread, NULL, session, c) == 0;
    return c->running ? 0 : -1;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeStop(JNIEnv *env, jobject thiz) {
    Context *c = get_context(env, thiz);
    if (c != NULL && c->running) {
        c->stop = 1;
        pthread_join(c->thread, NULL);
        c->running = 0;
    }
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evveno_addition_rtspclient_RtspClient_nativeRelease(JNIEnv *env, jobject thiz) {
    Context *c = get_context(env, thiz);
    if (c != NULL) {
        Java_com_evveno_addition_rtspclient_RtspClient_nativeStop(env, thiz);
        (*env)->DeleteGlobalRef(env, c->client);
        free(c);
        (*env)->SetLongField(env, thiz, g_context, 0L);
    }
    return 0;
}
