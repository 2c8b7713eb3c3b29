/* Stand-in for the native slots game engine libgshell (not rebuilt here): it implements the
 * natives that the Java shell calls and reports each call with its values through
 * android.util.Log under tag "gshell". No game logic. */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "gshell");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
}

static const char *chars(JNIEnv *env, jstring value) {
    return value ? (*env)->GetStringUTFChars(env, value, NULL) : "(null)";
}

static void release(JNIEnv *env, jstring value, const char *text) {
    if (value) (*env)->ReleaseStringUTFChars(env, value, text);
}

static void report_string(JNIEnv *env, const char *prefix, jstring value) {
    const char *text = chars(env, value);
    char message[8192];
    snprintf(message, sizeof message, "%s%s", prefix, text);
    release(env, value, text);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_jalrozo_android_RiverSlotsActivity_setAssetPaths(
        JNIEnv *env, jclass cls, jstring index_json) {
    report_string(env, "setAssetPaths index_json=", index_json);
}

JNIEXPORT void JNICALL Java_com_jalrozo_android_RiverSlotsActivity_setDeviceConfiguration(
        JNIEnv *env, jclass cls, jstring os, jstring device, jstring id,
        jint pixel_x, jint pixel_y, jfloat inch_x, jfloat inch_y, jstring user_agent, jlong memory) {
    const char *os_text = chars(env, os), *device_text = chars(env, device), *id_text = chars(env, id);
    const char *agent_text = chars(env, user_agent);
    char message[4096];
    snprintf(message, sizeof message,
             "setDeviceConfiguration os=%s device=%s id=%s pixels=%dx%d inches=%.2fx%.2f user_agent=%s memory=%lld",
             os_text, device_text, id_text, (int) pixel_x, (int) pixel_y, inch_x, inch_y, agent_text,
             (long long) memory);
    release(env, os, os_text);
    release(env, device, device_text);
    release(env, id, id_text);
    release(env, user_agent, agent_text);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_jalrozo_android_JalroZoWebView_initModalFormFieldJNI(
        JNIEnv *env, jclass cls, jobject web_view) {
    report(env, web_view ? "initModalFormFieldJNI modal received" : "initModalFormFieldJNI modal is null");
}

JNIEXPORT void JNICALL Java_com_jalrozo_android_JalroZoWebView_WebFormCallback(
        JNIEnv *env, jclass cls, jstring command) {
    report_string(env, "WebFormCallback ", command);
}
