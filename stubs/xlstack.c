/*
 * Stand-in for NativeXlstack, the native packet-compressing VPN engine behind XlstackJNI.
 * The real engine and its compression server can't be had here: this library keeps the
 * configuration, saved state, per-uid policies and statistics, reports CONNECTED after a connect
 * and DISCONNECTED after a stop, and compresses and forwards no traffic.
 *
 * Statistics live in the text file xlstack_stats of the files path given to XlstackInit, one line
 * per uid: "uid rx rx_compressed tx tx_compressed jpg_in jpg_out" (decimal). The file is the
 * store: it is read on every statistics call, so a run can write traffic figures into it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_VARS 64
#define MAX_UIDS 1024
#define NSTATS 6

static JavaVM *jvm;
static jclass jni_class;
static char files_path[1024];

static char *var_names[MAX_VARS];
static char *var_values[MAX_VARS];
static int var_count;

static int policy_uids[MAX_UIDS];
static int policies[MAX_UIDS];
static int policy_count;

static jint cfg_ints[3];      /* comp_level, jpeg_level, cache_size */
static jboolean cfg_bools[7]; /* jpeg, png, webp, png_to_webp, ssl_convert, background_disabled, wifi */
static const char *cfg_int_names[3] = { "comp_level", "jpeg_level", "cache_size" };
static const char *cfg_bool_names[7] = { "jpeg_compress", "png_compress", "webp_compress", "png_to_webp",
                                         "ssl_convert", "background_disabled", "wifi_enabled" };

static int session_up;
static int tun_fd = -1;

typedef struct {
    int uid;
    jlong v[NSTATS];
} uid_stats;

static const char *stat_names[NSTATS] = { "rx", "rx_compressed", "tx", "tx_compressed", "jpg_in", "jpg_out" };

static void file_in_path(char *out, size_t len, const char *name)
{
    snprintf(out, len, "%s/%s", files_path, name);
}

static int load_stats(uid_stats *stats)
{
    char name[1100];
    int n = 0;
    file_in_path(name, sizeof(name), "xlstack_stats");
    FILE *f = fopen(name, "r");
    if (f == NULL)
        return 0;
    while (n < MAX_UIDS) {
        uid_stats *s = &stats[n];
        if (fscanf(f, "%d %lld %lld %lld %lld %lld %lld", &s->uid, (long long *)&s->v[0], (long long *)&s->v[1],
                   (long long *)&s->v[2], (long long *)&s->v[3], (long long *)&s->v[4], (long long *)&s->v[5]) != 7)
            break;
        n++;
    }
    fclose(f);
    return n;
}

static void save_stats(uid_stats *stats, int n)
{
    char name[1100];
    file_in_path(name, sizeof(name), "xlstack_stats");
    FILE *f = fopen(name, "w");
    if (f == NULL)
        return;
    for (int i = 0; i < n; i++)
        fprintf(f, "%d %lld %lld %lld %lld %lld %lld\n", stats[i].uid, (long long)stats[i].v[0], (long long)stats[i].v[1],
                (long long)stats[i].v[2], (long long)stats[i].v[3], (long long)stats[i].v[4], (long long)stats[i].v[5]);
    fclose(f);
}

static int set_var(const char *name, const char *value)
{
    for (int i = 0; i < var_count; i++) {
        if (strcmp(var_names[i], name) == 0) {
            free(var_values[i]);
            var_values[i] = strdup(value);
            return 0;
        }
    }
    if (var_count == MAX_VARS)
        return -1;
    var_names[var_count] = strdup(name);
    var_values[var_count++] = strdup(value);
    return 0;
}

static jint report_event(JNIEnv *env, jint event, jint intarg, const char *strarg)
{
    jmethodID report = (*env)->GetStaticMethodID(env, jni_class, "report_event", "(IILjava/lang/String;)I");
    jstring s = (*env)->NewStringUTF(env, strarg);
    jint ret = (*env)->CallStaticIntMethod(env, jni_class, report, event, intarg, s);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, s);
    return ret;
}

typedef struct {
    int port;
    char *address;
} connect_args;

/* Waits for XlstackJNI's mutex to be free again, so that connect() has returned, then reports. */
static void *connected_thread(void *arg)
{
    connect_args *args = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    jfieldID mutex_id = (*env)->GetStaticFieldID(env, jni_class, "mutex", "Ljava/util/concurrent/Semaphore;");
    jobject mutex = (*env)->GetStaticObjectField(env, jni_class, mutex_id);
    jmethodID permits = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mutex), "availablePermits", "()I");
    for (int i = 0; i < 400 && (*env)->CallIntMethod(env, mutex, permits) == 0; i++)
        usleep(5000);
    if (session_up)
        report_event(env, 1, args->port, args->address);
    free(args->address);
    free(args);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackInit(JNIEnv *env, jobject thiz, jstring configFile,
        jstring path, jstring cachePath, jstring manufacturer, jstring model, jstring product, jobject asset)
{
    (*env)->GetJavaVM(env, &jvm);
    if (jni_class != NULL)
        (*env)->DeleteGlobalRef(env, jni_class);
    jni_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    /* A new engine: no session, no policies, no configuration variables but ssl_cert. */
    session_up = 0;
    tun_fd = -1;
    policy_count = 0;
    while (var_count > 0) {
        var_count--;
        free(var_names[var_count]);
        free(var_values[var_count]);
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(files_path, sizeof(files_path), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    char cert[1200];
    snprintf(cert, sizeof(cert), "\"%s/ssl_ca.pem\"", files_path);
    set_var("ssl_cert", cert);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackConnect(JNIEnv *env, jobject thiz, jstring serverAddress,
        jint serverPort, jstring deviceId, jstring imsi, jstring simOperatorName, jstring networkOperatorName,
        jstring interfaceName, jint isRoaming)
{
    connect_args *args = malloc(sizeof(connect_args));
    const char *a = serverAddress == NULL ? "" : (*env)->GetStringUTFChars(env, serverAddress, NULL);
    args->address = strdup(a);
    if (serverAddress != NULL)
        (*env)->ReleaseStringUTFChars(env, serverAddress, a);
    args->port = serverPort;
    session_up = 1;
    pthread_t thread;
    pthread_create(&thread, NULL, connected_thread, args);
    pthread_detach(thread);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackGetStatsByUid(JNIEnv *env, jobject thiz, jint uid, jobject stats)
{
    static uid_stats all[MAX_UIDS];
    jlong sum[NSTATS] = { 0 };
    int n = load_stats(all);
    for (int i = 0; i < n; i++) {
        if (uid != 0 && all[i].uid != uid)
            continue;
        for (int k = 0; k < NSTATS; k++)
            sum[k] += all[i].v[k];
    }
    jclass cls = (*env)->GetObjectClass(env, stats);
    for (int k = 0; k < NSTATS; k++)
        (*env)->SetLongField(env, stats, (*env)->GetFieldID(env, cls, stat_names[k], "J"), sum[k]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackClearStatsByUid(JNIEnv *env, jobject thiz, jint uid)
{
    static uid_stats all[MAX_UIDS];
    int n = load_stats(all);
    for (int i = 0; i < n; i++) {
        if (uid == 0 || all[i].uid == uid)
            memset(all[i].v, 0, sizeof(all[i].v));
    }
    save_stats(all, n);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackDumpState(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackGetConfigVariable(JNIEnv *env, jobject thiz, jstring var, jint idx)
{
    const char *name = (*env)->GetStringUTFChars(env, var, NULL);
    jstring ret = NULL;
    for (int i = 0; i < var_count; i++) {
        if (strcmp(var_names[i], name) == 0)
            ret = (*env)->NewStringUTF(env, var_values[i]);
    }
    (*env)->ReleaseStringUTFChars(env, var, name);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackSetConfigVariable(JNIEnv *env, jobject thiz, jstring var, jstring value)
{
    const char *name = (*env)->GetStringUTFChars(env, var, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int ret = set_var(name, v);
    (*env)->ReleaseStringUTFChars(env, var, name);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackGetConfig(JNIEnv *env, jobject thiz, jobject cfg)
{
    jclass cls = (*env)->GetObjectClass(env, cfg);
    for (int i = 0; i < 3; i++)
        (*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, cls, cfg_int_names[i], "I"), cfg_ints[i]);
    for (int i = 0; i < 7; i++)
        (*env)->SetBooleanField(env, cfg, (*env)->GetFieldID(env, cls, cfg_bool_names[i], "Z"), cfg_bools[i]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackSetConfig(JNIEnv *env, jobject thiz, jobject cfg)
{
    jclass cls = (*env)->GetObjectClass(env, cfg);
    for (int i = 0; i < 3; i++)
        cfg_ints[i] = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, cls, cfg_int_names[i], "I"));
    for (int i = 0; i < 7; i++)
        cfg_bools[i] = (*env)->GetBooleanField(env, cfg, (*env)->GetFieldID(env, cls, cfg_bool_names[i], "Z"));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackGetSavedState(JNIEnv *env, jobject thiz, jint defaultState)
{
    char name[1100];
    int state = defaultState;
    file_in_path(name, sizeof(name), "xlstack_state");
    FILE *f = fopen(name, "r");
    if (f != NULL) {
        if (fscanf(f, "%d", &state) != 1)
            state = defaultState;
        fclose(f);
    }
    return state;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackSetSavedState(JNIEnv *env, jobject thiz, jint state)
{
    char name[1100];
    file_in_path(name, sizeof(name), "xlstack_state");
    FILE *f = fopen(name, "w");
    if (f == NULL)
        return -1;
    fprintf(f, "%d\n", state);
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackSetAppDataPolicy(JNIEnv *env, jobject thiz, jint uid, jint policy)
{
    for (int i = 0; i < policy_count; i++) {
        if (policy_uids[i] == uid) {
            policies[i] = policy;
            return 0;
        }
    }
    if (policy_count == MAX_UIDS)
        return -1;
    policy_uids[policy_count] = uid;
    policies[policy_count++] = policy;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackStart(JNIEnv *env, jobject thiz, jint tunFd)
{
    tun_fd = tunFd;
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalrerio_neopard_XlstackJNI_XlstackStop(JNIEnv *env, jobject thiz)
{
    if (!session_up)
        return;
    session_up = 0;
    if (tun_fd >= 0)
        close(tun_fd);
    tun_fd = -1;
    report_event(env, 2, 0, "");
}
