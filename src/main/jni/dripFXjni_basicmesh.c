/* BasicMesh's native copies: floats from a Java array into a direct buffer, without the
 * per-element checks of FloatBuffer.put(). Offsets and counts are in floats. */
#include <jni.h>
#include <string.h>

static void copy_floats(JNIEnv *env, jfloatArray source, jobject target, jint count,
                        jint source_offset, jint target_offset)
{
    jfloat *dest = (jfloat *) (*env)->GetDirectBufferAddress(env, target);
    if (dest == NULL || count <= 0)
        return;
    jfloat *src = (*env)->GetPrimitiveArrayCritical(env, source, NULL);
    if (src == NULL)
        return;
    memcpy(dest + target_offset, src + source_offset, (size_t) count * sizeof(jfloat));
    (*env)->ReleasePrimitiveArrayCritical(env, source, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_pelmera_tools_BasicMesh_copyFloatsIntoBufferFastViaJNI(
    JNIEnv *env, jclass cls, jfloatArray source, jobject target, jint count, jint source_offset)
{
    copy_floats(env, source, target, count, source_offset, 0);
}

JNIEXPORT void JNICALL Java_com_pelmera_tools_BasicMesh_copyFloatsIntoBufferPositionFastViaJNI(
    JNIEnv *env, jclass cls, jfloatArray source, jobject target, jint count, jint source_offset,
    jint target_offset)
{
    copy_floats(env, source, target, count, source_offset, target_offset);
}
