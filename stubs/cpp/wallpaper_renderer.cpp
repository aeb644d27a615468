// Stand-in for the live wallpaper's GL renderer: it draws nothing (no GL here); it keeps the service
// context it was made from, the surface size and the frame clock.
#include "jmusic.h"

namespace {
struct WallpaperRenderer {
    jlong serviceContext = 0;                   // 0 outside the player process: no song to show
    int width = 0, height = 0;
    int64_t lastFrameMs = 0;
    float elapsedSec = 0;
    int frames = 0;
};
}  // namespace

using namespace jm;

extern "C" {

jlong JM_FN(CJMusicWallPaperRenderer, nCreateInstance)(JNIEnv*, jclass, jlong serviceContext) {
    WallpaperRenderer* r = new WallpaperRenderer();
    r->serviceContext = serviceContext;
    return Ptr(r);
}

void JM_FN(CJMusicWallPaperRenderer, nOnSurfaceCreated)(JNIEnv*, jclass, jlong ptr) {
    if (ptr != 0)
        From<WallpaperRenderer>(ptr)->frames = 0;
}

void JM_FN(CJMusicWallPaperRenderer, nOnSurfaceChanged)(JNIEnv*, jclass, jlong ptr, jint width, jint height) {
    if (ptr == 0)
        return;
    From<WallpaperRenderer>(ptr)->width = width;
    From<WallpaperRenderer>(ptr)->height = height;
}

void JM_FN(CJMusicWallPaperRenderer, nOnDrawFrame)(JNIEnv*, jclass, jlong ptr, jlong timeMs, jfloat elapsedSec) {
    if (ptr == 0)
        return;
    WallpaperRenderer* r = From<WallpaperRenderer>(ptr);
    r->lastFrameMs = timeMs;
    r->elapsedSec = elapsedSec;
    r->frames++;
}

void JM_FN(CJMusicWallPaperRenderer, nDeleteInstance)(JNIEnv*, jclass, jlong ptr) {
    delete From<WallpaperRenderer>(ptr);
}

}  // extern "C"
