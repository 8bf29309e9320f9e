/* Stand-in for the game's EadpFoundation library: the native callbacks that the Java side calls
 * hand each call, with its arguments, to com.ea.eadp.natives.NativeCallbacks.record. */
#include <jni.h>
#include <stdarg.h>

/* fmt: one letter per argument, J long, I int, L object */
static void record(JNIEnv *env, const char *name, const char *fmt, ...) {
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    int count = 0;
    while (fmt[count]) count++;
    jobjectArray args = (*env)->NewObjectArray(env, count, objectClass, NULL);
    va_list ap;
    va_start(ap, fmt);
    for (int i = 0; i < count; i++) {
        jobject value;
        if (fmt[i] == 'J') {
            jclass c = (*env)->FindClass(env, "java/lang/Long");
            value = (*env)->CallStaticObjectMethod(env, c,
                    (*env)->GetStaticMethodID(env, c, "valueOf", "(J)Ljava/lang/Long;"), va_arg(ap, jlong));
        } else if (fmt[i] == 'I') {
            jclass c = (*env)->FindClass(env, "java/lang/Integer");
            value = (*env)->CallStaticObjectMethod(env, c,
                    (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), va_arg(ap, jint));
        } else {
            value = va_arg(ap, jobject);
        }
        (*env)->SetObjectArrayElement(env, args, i, value);
    }
    va_end(ap);
    jclass recorder = (*env)->FindClass(env, "com/ea/eadp/natives/NativeCallbacks");
    jmethodID method = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, recorder, method, (*env)->NewStringUTF(env, name), args);
}

JNIEXPORT void JNICALL Java_com_ea_eadp_authentication_PlayIntegrity_onCallback(JNIEnv *env, jclass cls,
        jlong holder, jstring error, jstring token, jstring device) {
    record(env, "onCallback", "JLLL", holder, error, token, device);
}

JNIEXPORT void JNICALL Java_com_ea_eadp_facebook_FacebookImpl_onLoginCallback(JNIEnv *env, jobject self,
        jlong holder, jint code, jstring error) {
    record(env, "onLoginCallback", "JIL", holder, code, error);
}

JNIEXPORT void JNICALL Java_com_ea_eadp_facebook_FacebookImpl_onReauthorizeDataAccessCallback(JNIEnv *env, jobject self,
        jlong holder, jint code, jstring error) {
    record(env, "onReauthorizeDataAccessCallback", "JIL", holder, code, error);
}

JNIEXPORT void JNICALL Java_com_ea_eadp_facebook_FacebookImpl_onRequestFriendsCallback(JNIEnv *env, jobject self,
        jlong holder, jstring response, jint code, jstring error) {
    record(env, "onRequestFriendsCallback", "JLIL", holder, response, code, error);
}

JNIEXPORT void JNICALL Java_com_ea_eadp_facebook_FacebookImpl_onRequestUserInfoCallback(JNIEnv *env, jobject self,
        jlong holder, jstring response, jint code, jstring error) {
    record(env, "onRequestUserInfoCallback", "JLIL", holder, response, code, error);
}
