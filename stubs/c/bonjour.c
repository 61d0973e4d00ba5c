/*
 * Stand-in for the embedded mDNS (DNS-SD) stack behind com.braririx.iviewercore.nativecode.Bonjour,
 * which is not part of this project: it lets Bonjour's Java code run. start() reports a ready
 * stack, signalQueue() has Bonjour process its queue at once, publishing is acknowledged under the
 * requested name, lookups find nothing, and stop() completes at once. No packet is sent.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>

static jlong next_reference = 1;

static void call(JNIEnv *env, jclass cls, const char *name, const char *signature, ...)
{
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, signature);
    if (method == NULL)
        return;
    va_list args;
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, cls, method, args);
    va_end(args);
}

JNIEXPORT jint JNICALL Java_com_braririx_iviewercore_nativecode_Bonjour_start(JNIEnv *env, jclass cls)
{
    call(env, cls, "initializationResult", "(I)V", 0);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_braririx_iviewercore_nativecode_Bonjour_startLookup(JNIEnv *env, jclass cls, jint operation, jstring type, jstring name)
{
    return next_reference++;
}

JNIEXPORT jlong JNICALL Java_com_braririx_iviewercore_nativecode_Bonjour_startPublishing(JNIEnv *env, jclass cls, jint operation,
        jstring type, jstring name, jint port, jbyteArray txt)
{
    jlong reference = next_reference++;
    call(env, cls, "publishServiceReply", "(IJILjava/lang/String;)V", operation, reference, 0, name);
    return reference;
}

JNIEXPORT void JNICALL Java_com_braririx_iviewercore_nativecode_Bonjour_stop(JNIEnv *env, jclass cls)
{
    call(env, cls, "stopComplete", "()V");
}

JNIEXPORT void JNICALL Java_com_braririx_iviewercore_nativecode_Bonjour_signalQueue(JNIEnv *env, jclass cls)
{
    call(env, cls, "processQueue", "()V");
}

JNIEXPORT void JNICALL Java_com_braririx_iviewercore_nativecode_Bonjour_stopNativeOperation(JNIEnv *env, jclass cls, jlong reference)
{
}
