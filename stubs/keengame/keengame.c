/*
 * Stand-in for the game's native engine, library "keengame". It has every native method that the
 * Java side declares, keeps the little state the Java side needs, and prints one line per call so
 * a run shows what reached the engine: to stdout, or appended to the file named by the
 * environment variable KEENGAME_LOG.
 *
 * State: create hands out a framework handle; update takes one frame of about 16 ms and returns
 * false once after handleBackButton; isDone is true after startShutdown; fillAudioBuffer gives
 * silence at the pace a 44.1 kHz stereo device plays it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

typedef struct
{
    int backPressed;
    int shuttingDown;
} Framework;

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

static void say(const char *format, ...)
{
    pthread_mutex_lock(&s_lock);
    const char *path = getenv("KEENGAME_LOG");
    FILE *out = path != NULL && path[0] != 0 ? fopen(path, "a") : stdout;
    if (out != NULL)
    {
        va_list args;
        va_start(args, format);
        fputs("[keengame] ", out);
        vfprintf(out, format, args);
        fputc('\n', out);
        va_end(args);
        if (out == stdout)
            fflush(out);
        else
            fclose(out);
    }
    pthread_mutex_unlock(&s_lock);
}

static void sleepMs(long ms)
{
    struct timespec ts = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&ts, NULL);
}

/* Says name(text) for a Java string argument. */
static void sayString(JNIEnv *env, const char *name, jstring text)
{
    if (text == NULL)
    {
        say("%s(null)", name);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    say("%s(%s)", name, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

#define FW(handle) ((Framework *)(intptr_t)(handle))
#define NATIVE(name) JNIEXPORT void JNICALL Java_com_selrarix_gameframework_Native_##name
#define NATIVE_FRAMEWORK(name) NATIVE(name)(JNIEnv *env, jclass cls, jlong fw) { say(#name); }

/* ---- com.selrarix.gameframework.Native: game lifetime ---- */

JNIEXPORT jlong JNICALL Java_com_selrarix_gameframework_Native_create(JNIEnv *env, jclass cls, jobject params)
{
    Framework *fw = calloc(1, sizeof(Framework));
    say("create");
    return (jlong)(intptr_t)fw;
}

NATIVE(destroy)(JNIEnv *env, jclass cls, jlong fw)
{
    say("destroy");
    free(FW(fw));
}

NATIVE_FRAMEWORK(initialize)

NATIVE(startShutdown)(JNIEnv *env, jclass cls, jlong fw)
{
    say("startShutdown");
    FW(fw)->shuttingDown = 1;
}

JNIEXPORT jboolean JNICALL Java_com_selrarix_gameframework_Native_isDone(JNIEnv *env, jclass cls, jlong fw)
{
    return FW(fw)->shuttingDown ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_selrarix_gameframework_Native_update(JNIEnv *env, jclass cls, jlong fw)
{
    sleepMs(16);
    if (FW(fw)->backPressed)
    {
        FW(fw)->backPressed = 0;
        say("update: back button left to Java");
        return JNI_FALSE;
    }
    say("update");
    return JNI_TRUE;
}

NATIVE_FRAMEWORK(shutdown)

/* ---- game state ---- */

NATIVE_FRAMEWORK(handleMenuButton)

NATIVE(handleBackButton)(JNIEnv *env, jclass cls, jlong fw)
{
    say("handleBackButton");
    FW(fw)->backPressed = 1;
}

NATIVE_FRAMEWORK(memoryWarningReceived)

NATIVE(setGcmToken)(JNIEnv *env, jclass cls, jlong fw, jstring token)
{
    sayString(env, "setGcmToken", token);
}

/* ---- activity lifecycle ---- */

NATIVE_FRAMEWORK(onResume)
NATIVE_FRAMEWORK(onPause)
NATIVE_FRAMEWORK(onDestroy)
NATIVE_FRAMEWORK(onSaveInstanceState)

/* ---- virtual keyboard ---- */

NATIVE(confirmVirtualKeyboardInput)(JNIEnv *env, jclass cls)
{
    say("confirmVirtualKeyboardInput");
}

NATIVE(updateVirtualKeyboardHeight)(JNIEnv *env, jclass cls, jlong fw, jint height)
{
    say("updateVirtualKeyboardHeight(%d)", height);
}

/* ---- screen ---- */

NATIVE(surfaceCreated)(JNIEnv *env, jclass cls, jlong fw, jobject surface)
{
    say("surfaceCreated");
}

NATIVE_FRAMEWORK(surfaceDestroyed)
NATIVE_FRAMEWORK(surfaceChanged)

NATIVE(updateResolution)(JNIEnv *env, jclass cls, jlong fw, jint width, jint height)
{
    say("updateResolution(%d, %d)", width, height);
}

NATIVE(setScreenDpi)(JNIEnv *env, jclass cls, jlong fw, jfloat dpiX, jfloat dpiY)
{
    say("setScreenDpi(%.1f, %.1f)", dpiX, dpiY);
}

/* ---- user input ---- */

NATIVE(touchStart)(JNIEnv *env, jclass cls, jlong fw, jfloat x, jfloat y, jint pointer)
{
    say("touchStart(%.1f, %.1f, %d)", x, y, pointer);
}

NATIVE(touchMove)(JNIEnv *env, jclass cls, jlong fw, jfloat x, jfloat y, jint pointer)
{
    say("touchMove(%.1f, %.1f, %d)", x, y, pointer);
}

NATIVE(touchEnd)(JNIEnv *env, jclass cls, jlong fw, jint pointer)
{
    say("touchEnd(%d)", pointer);
}

NATIVE(touchCancel)(JNIEnv *env, jclass cls, jlong fw, jint pointer)
{
    say("touchCancel(%d)", pointer);
}

NATIVE_FRAMEWORK(vblankInterrupt)

NATIVE(fillAudioBuffer)(JNIEnv *env, jclass cls, jlong fw, jshortArray data)
{
    jsize length = (*env)->GetArrayLength(env, data);
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    memset(samples, 0, length * sizeof(jshort));
    (*env)->ReleaseShortArrayElements(env, data, samples, 0);
    say("fillAudioBuffer(%d)", length);
    /* length / 2 stereo frames at 44100 per second */
    sleepMs(length * 1000L / 88200);
}

NATIVE(traceError)(JNIEnv *env, jclass cls, jstring error)
{
    sayString(env, "traceError", error);
}

/* ---- com.selrarix.gameframework.TextInputNative ---- */

JNIEXPORT void JNICALL Java_com_selrarix_gameframework_TextInputNative_nativeOnKeyboardClosed(JNIEnv *env, jclass cls)
{
    say("onKeyboardClosed");
}

/* ---- com.selrarix.input.NativeGamepadSystem ---- */

JNIEXPORT void JNICALL Java_com_selrarix_input_NativeGamepadSystem_gamepadAdded(JNIEnv *env, jclass cls, jlong system, jint deviceId, jlong uniqueId)
{
    say("gamepadAdded(%d, %lld)", deviceId, (long long)uniqueId);
}

JNIEXPORT void JNICALL Java_com_selrarix_input_NativeGamepadSystem_gamepadRemoved(JNIEnv *env, jclass cls, jlong system, jlong uniqueId)
{
    say("gamepadRemoved(%lld)", (long long)uniqueId);
}

JNIEXPORT void JNICALL Java_com_selrarix_input_NativeGamepadSystem_handleButtonDown(JNIEnv *env, jclass cls, jlong system, jint deviceId, jint keyCode)
{
    say("handleButtonDown(%d, %d)", deviceId, keyCode);
}

JNIEXPORT void JNICALL Java_com_selrarix_input_NativeGamepadSystem_handleButtonUp(JNIEnv *env, jclass cls, jlong system, jint deviceId, jint keyCode)
{
    say("handleButtonUp(%d, %d)", deviceId, keyCode);
}

JNIEXPORT void JNICALL Java_com_selrarix_input_NativeGamepadSystem_handleAxisMovement(JNIEnv *env, jclass cls, jlong system, jint deviceId, jint axisId, jfloat value, jfloat oldValue)
{
    say("handleAxisMovement(%d, %d, %.3f, %.3f)", deviceId, axisId, value, oldValue);
}

/* ---- com.jaldevan.httpclient.HttpClientNative ---- */

JNIEXPORT void JNICALL Java_com_jaldevan_httpclient_HttpClientNative_nativeSetResponse(JNIEnv *env, jclass cls, jlong userData, jint code, jstring mimeType, jbyteArray result)
{
    const char *mime = mimeType != NULL ? (*env)->GetStringUTFChars(env, mimeType, NULL) : NULL;
    jsize length = result != NULL ? (*env)->GetArrayLength(env, result) : 0;
    char body[201] = { 0 };
    if (length > 0)
        (*env)->GetByteArrayRegion(env, result, 0, length < 200 ? length : 200, (jbyte *)body);
    say("setResponse(%lld, %d, %s, %d bytes: %s)", (long long)userData, code, mime != NULL ? mime : "null", length, body);
    if (mime != NULL)
        (*env)->ReleaseStringUTFChars(env, mimeType, mime);
}

/* ---- com.jaldevan.ironsource.IronSourceNative ---- */

JNIEXPORT void JNICALL Java_com_jaldevan_ironsource_IronSourceNative_nativeRewardedVideoOpened(JNIEnv *env, jclass cls)
{
    say("rewardedVideoOpened");
}

JNIEXPORT void JNICALL Java_com_jaldevan_ironsource_IronSourceNative_nativeRewardedVideoClosed(JNIEnv *env, jclass cls)
{
    say("rewardedVideoClosed");
}

JNIEXPORT void JNICALL Java_com_jaldevan_ironsource_IronSourceNative_nativeRewardedVideoAvailabilityChanged(JNIEnv *env, jclass cls, jboolean available)
{
    say("rewardedVideoAvailabilityChanged(%s)", available ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_jaldevan_ironsource_IronSourceNative_nativeRewardedVideoAdRewarded(JNIEnv *env, jclass cls, jint amount, jstring name, jstring placement)
{
    const char *n = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    const char *p = placement != NULL ? (*env)->GetStringUTFChars(env, placement, NULL) : NULL;
    say("rewardedVideoAdRewarded(%d, %s, %s)", amount, n != NULL ? n : "null", p != NULL ? p : "null");
    if (n != NULL)
        (*env)->ReleaseStringUTFChars(env, name, n);
    if (p != NULL)
        (*env)->ReleaseStringUTFChars(env, placement, p);
}

JNIEXPORT void JNICALL Java_com_jaldevan_ironsource_IronSourceNative_nativeRewardedVideoAdShowFailed(JNIEnv *env, jclass cls, jint code, jstring error)
{
    const char *e = error != NULL ? (*env)->GetStringUTFChars(env, error, NULL) : NULL;
    say("rewardedVideoAdShowFailed(%d, %s)", code, e != NULL ? e : "null");
    if (e != NULL)
        (*env)->ReleaseStringUTFChars(env, error, e);
}

/* ---- com.jaldevan.monsterio.MonsterioActivity ---- */

JNIEXPORT void JNICALL Java_com_jaldevan_monsterio_MonsterioActivity_appInviteLinkGenerated(JNIEnv *env, jclass cls, jstring url)
{
    sayString(env, "appInviteLinkGenerated", url);
}

JNIEXPORT void JNICALL Java_com_jaldevan_monsterio_MonsterioActivity_appInvite(JNIEnv *env, jclass cls, jstring userData)
{
    sayString(env, "appInvite", userData);
}

JNIEXPORT void JNICALL Java_com_jaldevan_monsterio_MonsterioActivity_setScreenSafeArea(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom)
{
    say("setScreenSafeArea(%d, %d, %d, %d)", left, top, right, bottom);
}
