// Stand-in for the splash screen's GL animation renderer: it draws nothing (no GL here) and
// reports the end of the animation once, after a short run of frames.
#include "jmusic.h"

namespace {
struct SplashRenderer {
    int frames = 0;
};
const int kAnimationFrames = 30;
}  // namespace

using namespace jm;

extern "C" {

jlong JM_FN(SplashScreenActivity, nOnCreate)(JNIEnv*, jobject, jobject) {
    return Ptr(new SplashRenderer());
}

void JM_FN(SplashScreenActivity, nOnDestroy)(JNIEnv*, jobject, jlong ptr) {
    delete From<SplashRenderer>(ptr);
}

void JM_FN(SplashScreenActivity, nOnSurfaceCreated)(JNIEnv*, jobject, jlong) {
}

void JM_FN(SplashScreenActivity, nOnSurfaceChanged)(JNIEnv*, jobject, jlong, jint, jint) {
}

jboolean JM_FN(SplashScreenActivity, nOnDrawFrame)(JNIEnv*, jobject, jlong ptr) {
    return ptr != 0 && ++From<SplashRenderer>(ptr)->frames == kAnimationFrames;
}

}  // extern "C"
