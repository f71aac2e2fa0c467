/*
 * Stand-in for the native calc engine library libcalcengine-api.so, which cannot be had.
 * It implements the six native methods of com.calralia.office.calcengine.JCalcDocumentWrapper
 * without any real calc engine: it keeps a set of open document handles (each with a counter of
 * operations applied), answers executeOperation with a small JSON text computed from the input,
 * lists the handles comma separated, names itself as version and stores the log level.
 */

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STANDIN_VERSION "calcengine-api stand-in 1.0"

typedef struct {
    char *handle;
    long operations;
} document_t;

static document_t *g_docs = NULL;
static size_t g_count = 0;
static size_t g_capacity = 0;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile jint g_log_level = 0;

/* Caller must hold g_lock. Returns the index of the handle or -1. */
static long find_doc(const char *handle)
{
    size_t i;
    for (i = 0; i < g_count; i++) {
        if (strcmp(g_docs[i].handle, handle) == 0)
            return (long)i;
    }
    return -1;
}

/* Appends src to dst with '"', '\' and control characters escaped for JSON; returns the end. */
static char *json_escape(char *dst, const char *src)
{
    for (; *src; src++) {
        unsigned char c = (unsigned char)*src;
        if (c == '"' || c == '\\') {
            *dst++ = '\\';
            *dst++ = (char)c;
        } else if (c < 0x20) {
            dst += sprintf(dst, "\\u%04x", c);
        } else {
            *dst++ = (char)c;
        }
    }
    *dst = '\0';
    return dst;
}

JNIEXPORT jboolean JNICALL
Java_com_calralia_office_calcengine_JCalcDocumentWrapper_createDocument(JNIEnv *env, jclass cls, jstring jHandle)
{
    const char *handle;
    jboolean result = JNI_FALSE;
    (void)cls;

    if (jHandle == NULL)
        return JNI_FALSE;
    handle = (*env)->GetStringUTFChars(env, jHandle, NULL);
    if (handle == NULL)
        return JNI_FALSE;

    pthread_mutex_lock(&g_lock);
    if (find_doc(handle) >= 0) {
        result = JNI_TRUE; /* already open: keep a single entry */
    } else {
        if (g_count == g_capacity) {
            size_t cap = g_capacity ? g_capacity * 2 : 8;
            document_t *docs = realloc(g_docs, cap * sizeof(*docs));
            if (docs != NULL) {
                g_docs = docs;
                g_capacity = cap;
            }
        }
        if (g_count < g_capacity) {
            char *copy = strdup(handle);
            if (copy != NULL) {
                g_docs[g_count].handle = copy;
                g_docs[g_count].operations = 0;
                g_count++;
                result = JNI_TRUE;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);

    (*env)->ReleaseStringUTFChars(env, jHandle, handle);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_calralia_office_calcengine_JCalcDocumentWrapper_destroyDocument(JNIEnv *env, jclass cls, jstring jHandle)
{
    const char *handle;
    long idx;
    (void)cls;

    if (jHandle == NULL)
        return JNI_FALSE;
    handle = (*env)->GetStringUTFChars(env, jHandle, NULL);
    if (handle == NULL)
        return JNI_FALSE;

    pthread_mutex_lock(&g_lock);
    idx = find_doc(handle);
    if (idx >= 0) {
        free(g_docs[idx].handle);
        memmove(&g_docs[idx], &g_docs[idx + 1], (g_count - (size_t)idx - 1) * sizeof(*g_docs));
        g_count--;
    }
    pthread_mutex_unlock(&g_lock);

    (*env)->ReleaseStringUTFChars(env, jHandle, handle);
    return idx >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_calralia_office_calcengine_JCalcDocumentWrapper_executeOperation(JNIEnv *env, jclass cls, jstring jHandle, jstring jOperation)
{
    const char *handle;
    const char *operation;
    char *json = NULL;
    jstring result = NULL;
    long idx;
    long operations = 0;
    (void)cls;

    if (jHandle == NULL || jOperation == NULL)
        return NULL;
    handle = (*env)->GetStringUTFChars(env, jHandle, NULL);
    if (handle == NULL)
        return NULL;
    operation = (*env)->GetStringUTFChars(env, jOperation, NULL);
    if (operation == NULL) {
        (*env)->ReleaseStringUTFChars(env, jHandle, handle);
        return NULL;
    }

    pthread_mutex_lock(&g_lock);
    idx = find_doc(handle);
    if (idx >= 0)
        operations = ++g_docs[idx].operations;
    pthread_mutex_unlock(&g_lock);

    if (idx >= 0) {
        /* worst case: every handle byte becomes a 6 character \u00XX escape */
        size_t size = strlen(handle) * 6 + 96;
        json = malloc(size);
        if (json != NULL) {
            char *p = json + sprintf(json, "{\"handle\":\"");
            p = json_escape(p, handle);
            snprintf(p, size - (size_t)(p - json), "\",\"operations\":%ld,\"length\":%lu}",
                     operations, (unsigned long)strlen(operation));
            result = (*env)->NewStringUTF(env, json);
            free(json);
        }
    }

    (*env)->ReleaseStringUTFChars(env, jOperation, operation);
    (*env)->ReleaseStringUTFChars(env, jHandle, handle);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_calralia_office_calcengine_JCalcDocumentWrapper_getVersion(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL
Java_com_calralia_office_calcengine_JCalcDocumentWrapper_getAllHandles(JNIEnv *env, jclass cls)
{
    char *list;
    char *p;
    size_t size = 1;
    size_t i;
    jstring result = NULL;
    (void)cls;

    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_count; i++)
        size += strlen(g_docs[i].handle) + 1;
    list = malloc(size);
    if (list != NULL) {
        p = list;
        *p = '\0';
        for (i = 0; i < g_count; i++) {
            size_t len = strlen(g_docs[i].handle);
            if (i > 0)
                *p++ = ',';
            memcpy(p, g_docs[i].handle, len);
            p += len;
        }
        *p = '\0';
    }
    pthread_mutex_unlock(&g_lock);

    if (list != NULL) {
        result = (*env)->NewStringUTF(env, list);
        free(list);
    }
    return result;
}

JNIEXPORT void JNICALL
Java_com_calralia_office_calcengine_JCalcDocumentWrapper_setLogLevel(JNIEnv *env, jclass cls, jint nLevel)
{
    (void)env;
    (void)cls;
    g_log_level = nLevel;
}
