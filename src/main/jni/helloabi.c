#include <jni.h>

/* The ABI this library was compiled for, named as Android names it. */
#if defined(__aarch64__)
#define ABI "arm64-v8a"
#elif defined(__arm__)
#define ABI "armeabi-v7a"
#elif defined(__x86_64__)
#define ABI "x86_64"
#elif defined(__i386__)
#define ABI "x86"
#else
#error "unknown ABI"
#endif

JNIEXPORT jstring JNICALL
Java_com_ValreRio_HummingbirdUpdater_HelloAbi_getABIString(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, ABI);
}
