/*
 * Stand-in for the game's native library (libcocos2dlua): AppActivity's four native methods.
 * callLuaFunction hands the Lua global's name and argument to the Lua stand-in's log.
 * nativeIsDebug answers the JVM system property cocos2d.debug (Boolean.getBoolean: false when unset).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_cocos2dx_cpp_AppActivity_callLuaFunction(JNIEnv *env, jclass cls,
        jstring func, jstring parameter) {
    jclass bridge = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxLuaJavaBridge");
    jmethodID call = (*env)->GetStaticMethodID(env, bridge, "callLuaGlobalFunctionWithString",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, bridge, call, func, parameter);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeIsLandScape(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeIsDebug(JNIEnv *env, jclass cls) {
    jclass booleans = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID getBoolean = (*env)->GetStaticMethodID(env, booleans, "getBoolean", "(Ljava/lang/String;)Z");
    return (*env)->CallStaticBooleanMethod(env, booleans, getBoolean, (*env)->NewStringUTF(env, "cocos2d.debug"));
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_cpp_AppActivity_getDebugStackInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in native library: no Lua stack");
}
