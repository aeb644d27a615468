// Stand-in for the player screen's GL visualizer renderer: it draws nothing (no GL here); it keeps the
// surface size, counts frames and takes up a new song's album image on the next frame.
#include "visualizer.h"

using namespace jm;

extern "C" {

void JM_FN(MyVisualizer, nOnSurfaceCreated)(JNIEnv*, jobject, jlong ptr) {
    if (ptr != 0)
        From<Visualizer>(ptr)->imageDirty = true;
}

void JM_FN(MyVisualizer, nOnSurfaceChanged)(JNIEnv*, jobject, jlong ptr, jint width, jint height) {
    if (ptr == 0)
        return;
    From<Visualizer>(ptr)->width = width;
    From<Visualizer>(ptr)->height = height;
}

jint JM_FN(MyVisualizer, nOnDrawFrame)(JNIEnv*, jobject, jlong ptr) {
    if (ptr == 0)
        return 0;
    Visualizer* v = From<Visualizer>(ptr);
    v->imageDirty = false;
    v->frames++;
    return 0;
}

}  // extern "C"
