/* The natives of com.meltano.msc.pwdjni.StoreJNI: the project's own DES keys. */
#include <jni.h>

/* Key of the stored password (and the MQTT user password). */
JNIEXPORT jstring JNICALL Java_com_meltano_msc_pwdjni_StoreJNI_stringFromJNI(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mscPwdK1");
}

/* Key of the server protocol. */
JNIEXPORT jstring JNICALL Java_com_meltano_msc_pwdjni_StoreJNI_stringFromJNI2(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mscNetK2");
}
