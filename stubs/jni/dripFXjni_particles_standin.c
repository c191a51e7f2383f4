/* Stand-in for the native particle engine behind com.pelmera.tools.ParticleManager (not rebuilt
 * here). It makes no particles: every query reports none. Loaded effects, started emitters and
 * attractors get ids counting up from 1. */
#include <jni.h>

static jint next_effect_id = 0;
static jint next_emitter_id = 0;
static jint next_attractor_id = 0;

#define PM(name) Java_com_pelmera_tools_ParticleManager_##name

JNIEXPORT jint JNICALL PM(LoadEffectFile)(JNIEnv *e, jobject o, jstring content, jstring name)
{ return ++next_effect_id; }

JNIEXPORT jint JNICALL PM(UpdateEffects)(JNIEnv *e, jobject o, jfloat time_ms) { return 0; }

JNIEXPORT jint JNICALL PM(StartLoadedEffect)(JNIEnv *e, jobject o, jstring name, jfloat x, jfloat y,
    jfloat z, jfloat dx, jfloat dy, jfloat dz, jfloat v, jfloat a, jfloat s, jfloat sv, jfloat f, jfloat ea)
{ return ++next_emitter_id; }

JNIEXPORT jint JNICALL PM(StartLoadedEffectById)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y,
    jfloat z, jfloat dx, jfloat dy, jfloat dz, jfloat v, jfloat a, jfloat s, jfloat sv, jfloat f, jfloat ea)
{ return ++next_emitter_id; }

JNIEXPORT jint JNICALL PM(StartLoadedEffectMoving)(JNIEnv *e, jobject o, jstring name, jfloat x,
    jfloat y, jfloat z, jfloat dx, jfloat dy, jfloat dz, jfloat v, jfloat a, jfloat s, jfloat sv,
    jfloat f, jfloat ea, jfloat tx, jfloat ty, jfloat tz)
{ return ++next_emitter_id; }

JNIEXPORT jint JNICALL PM(StartLoadedEffectMovingById)(JNIEnv *e, jobject o, jint id, jfloat x,
    jfloat y, jfloat z, jfloat dx, jfloat dy, jfloat dz, jfloat v, jfloat a, jfloat s, jfloat sv,
    jfloat f, jfloat ea, jfloat tx, jfloat ty, jfloat tz)
{ return ++next_emitter_id; }

JNIEXPORT jint JNICALL PM(SetEffectPosition)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y, jfloat z)
{ return 0; }

JNIEXPORT jint JNICALL PM(StopLoadedEffect)(JNIEnv *e, jobject o, jint id) { return 0; }

JNIEXPORT jint JNICALL PM(StopAllRunningEmitters)(JNIEnv *e, jobject o) { return 0; }

JNIEXPORT jint JNICALL PM(CreateParticleFromPosition)(JNIEnv *e, jobject o, jstring name, jfloat x,
    jfloat y, jfloat z, jfloat dx, jfloat dy, jfloat dz, jfloat vs, jfloat ss, jfloat ac, jfloat as)
{ return ++next_emitter_id; }

JNIEXPORT jint JNICALL PM(CreateParticleFromPositionById)(JNIEnv *e, jobject o, jint id, jfloat x,
    jfloat y, jfloat z, jfloat dx, jfloat dy, jfloat dz, jfloat vs, jfloat ss, jfloat ac, jfloat as)
{ return ++next_emitter_id; }

JNIEXPORT jint JNICALL PM(SetEffectEmitZone)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y,
    jfloat z, jfloat xr, jfloat yr, jfloat zr)
{ return 0; }

JNIEXPORT jint JNICALL PM(GetVisibleParticlesAsTriangledQuadZ)(JNIEnv *e, jobject o, jobject b, jobject i)
{ return 0; }

JNIEXPORT jint JNICALL PM(GetVisibleParticlesAsTriangledQuadsBlendModeSorted)(JNIEnv *e, jobject o,
    jobject b, jobject i, jobject m)
{ return 0; }

JNIEXPORT jint JNICALL PM(GetVisibleParticlesAsTriangledQuadZ3D)(JNIEnv *e, jobject o, jobject b,
    jobject i, jfloat rx, jfloat ry, jfloat rz, jfloat ux, jfloat uy, jfloat uz)
{ return 0; }

JNIEXPORT jint JNICALL PM(GetVisibleParticlesAsTriangledQuadsBlendModeSorted3D)(JNIEnv *e, jobject o,
    jobject b, jobject i, jobject m, jfloat rx, jfloat ry, jfloat rz, jfloat ux, jfloat uy, jfloat uz)
{ return 0; }

JNIEXPORT jint JNICALL PM(GetRenderableParticlesAsNonSizedPointSprites)(JNIEnv *e, jobject o, jobject b)
{ return 0; }

JNIEXPORT jint JNICALL PM(GetRenderableParticlesAsSizedPointSprites)(JNIEnv *e, jobject o, jobject b)
{ return 0; }

JNIEXPORT void JNICALL PM(GetStatusInfoCounts)(JNIEnv *e, jobject o, jobject b) {}

JNIEXPORT jint JNICALL PM(CreateParticleAttractor)(JNIEnv *e, jobject o) { return ++next_attractor_id; }

JNIEXPORT void JNICALL PM(MoveParticleAttractor)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y, jfloat z) {}

JNIEXPORT void JNICALL PM(ModifyParticleAttractor)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y,
    jfloat z, jfloat s, jfloat minr, jfloat maxr) {}

JNIEXPORT void JNICALL PM(RemoveParticleAttractor)(JNIEnv *e, jobject o, jint id) {}

JNIEXPORT void JNICALL PM(SetParticleAttractorForEmitter)(JNIEnv *e, jobject o, jint eid, jint aid) {}

JNIEXPORT void JNICALL PM(SetNextParticleAttractor)(JNIEnv *e, jobject o, jint eid, jint aid) {}

JNIEXPORT void JNICALL PM(SetEmitQualityFactor)(JNIEnv *e, jobject o, jfloat q) {}
