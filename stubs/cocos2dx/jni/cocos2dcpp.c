/*
 * Stand-in for libcocos2dcpp, the game's native Cocos2d-x library: only the
 * JNI entry that BabyShuzi declares. The game sends 0 from onPause and 1 from
 * onResume: 0 pauses the background music and 1 resumes it, through the
 * engine's Java helper.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_calraria_babyshuzi_BabyShuzi_ControlSound(JNIEnv *env, jclass clazz, jint resume)
{
	jclass helper = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxHelper");
	if (helper == NULL) {
		return;
	}
	jmethodID method = (*env)->GetStaticMethodID(env, helper,
			resume == 0 ? "pauseBackgroundMusic" : "resumeBackgroundMusic", "()V");
	if (method != NULL) {
		(*env)->CallStaticVoidMethod(env, helper, method);
	}
}
