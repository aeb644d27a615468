// Stand-in for the main screen's blurred-background GL renderer (CFakeBlurView): it keeps the bitmap it is
// given and draws nothing (no GL here).
#include "jmusic.h"

namespace {
struct FakeBlur {
    jobject bitmap = nullptr;                   // global ref to the image to blur, or null
};
}  // namespace

using namespace jm;

extern "C" {

jlong JM_EVL(android_view, CFakeBlurView, CreateNativeFakeBlurView)(JNIEnv*, jclass) {
    return Ptr(new FakeBlur());
}

// Runs on the finalizer thread.
void JM_EVL(android_view, CFakeBlurView, DestroyNativeFakeBlurView)(JNIEnv* env, jclass, jlong ptr) {
    FakeBlur* blur = From<FakeBlur>(ptr);
    if (blur != nullptr && blur->bitmap != nullptr)
        env->DeleteGlobalRef(blur->bitmap);
    delete blur;
}

void JM_EVL(android_view, CFakeBlurView, nSetImageBitmap)(JNIEnv* env, jobject, jlong ptr, jobject bitmap) {
    FakeBlur* blur = From<FakeBlur>(ptr);
    if (blur == nullptr)
        return;
    if (blur->bitmap != nullptr)
        env->DeleteGlobalRef(blur->bitmap);
    blur->bitmap = bitmap == nullptr ? nullptr : env->NewGlobalRef(bitmap);
}

void JM_EVL(android_view, CFakeBlurView, onSurfaceCreated)(JNIEnv*, jclass, jlong, jobject, jobject) {
}

void JM_EVL(android_view, CFakeBlurView, onSurfaceChanged)(JNIEnv*, jclass, jlong, jobject, jint, jint) {
}

// Nothing moves, so no further frame is asked for.
jboolean JM_EVL(android_view, CFakeBlurView, onDrawFrame)(JNIEnv*, jclass, jlong, jobject) {
    return false;
}

}  // extern "C"
