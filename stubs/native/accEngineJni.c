/*
 * Stand-in for the native acceleration engine libaccEngineJni (not to be had). It moves no
 * traffic: it keeps what jni.AccApi hands it (whitelist, config JSON, net mode, network status)
 * and reports it through GetStatics; Start calls back the AccApi object's OnStart().
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *whitelist;
static char *config;
static int net_mod;
static int running;
static int tunnel_fd = -1;
static int wifi_stat = -1;
static int cell_stat = -1;

static void keep(JNIEnv *env, jstring s, char **dst) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    free(*dst);
    *dst = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_jni_AccApi_Configure(JNIEnv *env, jobject self, jstring json) {
    keep(env, json, &config);
    return 0;
}

JNIEXPORT jint JNICALL Java_jni_AccApi_SetWhitelist(JNIEnv *env, jobject self, jstring list) {
    keep(env, list, &whitelist);
    return 0;
}

JNIEXPORT void JNICALL Java_jni_AccApi_SetNetMod(JNIEnv *env, jobject self, jint mod) {
    net_mod = mod;
}

JNIEXPORT void JNICALL Java_jni_AccApi_SetNetworkStatus(JNIEnv *env, jobject self, jint type,
                                                        jint stat, jintArray fds) {
    if (type == 1) wifi_stat = stat;
    if (type == 2) cell_stat = stat;
}

JNIEXPORT jint JNICALL Java_jni_AccApi_Start(JNIEnv *env, jobject self, jint fd) {
    if (config == NULL) return -1;
    tunnel_fd = fd;
    running = 1;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID on_start = (*env)->GetMethodID(env, cls, "OnStart", "()V");
    (*env)->CallVoidMethod(env, self, on_start);
    return 0;
}

JNIEXPORT void JNICALL Java_jni_AccApi_Close(JNIEnv *env, jobject self) {
    running = 0;
    tunnel_fd = -1;
}

JNIEXPORT jstring JNICALL Java_jni_AccApi_GetStatics(JNIEnv *env, jobject self) {
    const char *cfg = config ? config : "null";
    const char *wl = whitelist && *whitelist ? whitelist : "\"\"";
    size_t n = strlen(cfg) + strlen(wl) + 160;
    char *out = malloc(n);
    snprintf(out, n,
             "{\"running\":%d,\"fd\":%d,\"netMod\":%d,\"wifi\":%d,\"cellular\":%d,"
             "\"whitelist\":%s,\"config\":%s}",
             running, tunnel_fd, net_mod, wifi_stat, cell_stat, wl, cfg);
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    return s;
}
