/*
 * Plain stand-in for the native tracker library katana-unity, which no registry serves. It is not a
 * tracker: it implements through JNI the two native methods of com.cytetec.tracker.MyNDK and nothing
 * else. setfyfromFOV keeps the focal length; sendVideoFrame answers with the gyro rotation it is given:
 * forward is the third column of the row-major matrix r, up its second, the translation stays 0, no
 * vertices and no triangles, and state is 1 once a focal length above 0 was set, else 0.
 */
#include <jni.h>

static float focal_length = 0.0f;

JNIEXPORT void JNICALL Java_com_cytetec_tracker_MyNDK_setfyfromFOV(JNIEnv *env, jobject self, jfloat fy)
{
    focal_length = fy;
}

static void set_float(JNIEnv *env, jclass cls, jobject pose, const char *name, jfloat value)
{
    (*env)->SetFloatField(env, pose, (*env)->GetFieldID(env, cls, name, "F"), value);
}

JNIEXPORT jobject JNICALL Java_com_cytetec_tracker_MyNDK_sendVideoFrame(JNIEnv *env, jobject self,
                                                                        jbyteArray bytes, jfloatArray r)
{
    jclass cls = (*env)->FindClass(env, "com/cytetec/tracker/JNICameraPose");
    jobject pose = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(II)V"), 0, 0);
    if (pose == NULL)
        return NULL;

    jfloat m[9];
    (*env)->GetFloatArrayRegion(env, r, 0, 9, m);
    if ((*env)->ExceptionCheck(env))
        return NULL;

    set_float(env, cls, pose, "fx", m[2]);
    set_float(env, cls, pose, "fy", m[5]);
    set_float(env, cls, pose, "fz", m[8]);
    set_float(env, cls, pose, "ux", m[1]);
    set_float(env, cls, pose, "uy", m[4]);
    set_float(env, cls, pose, "uz", m[7]);
    (*env)->SetIntField(env, pose, (*env)->GetFieldID(env, cls, "state", "I"), focal_length > 0.0f ? 1 : 0);
    return pose;
}
