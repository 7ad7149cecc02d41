/*
 * Stand-in for the native library "mobfelica" that hands MobileFelicaClient its FeliCa activation permits.
 * It holds no permit: each getter returns an empty string, which the stand-in chip (com.felicanetworks.mfc.Felica)
 * refuses with "valid permits not found". Built by pom.xml into target/native/libmobfelica.so.
 */
#include <jni.h>

static jstring no_permit(JNIEnv *env)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_jp_valdefen_libs_felica_MobileFelicaClient_getPermit1(JNIEnv *env, jclass cls)
{
	return no_permit(env);
}

JNIEXPORT jstring JNICALL Java_jp_valdefen_libs_felica_MobileFelicaClient_getPermit2(JNIEnv *env, jclass cls)
{
	return no_permit(env);
}

JNIEXPORT jstring JNICALL Java_jp_valdefen_libs_felica_MobileFelicaClient_getPermit3(JNIEnv *env, jclass cls)
{
	return no_permit(env);
}
