// The player screen: PlayerActivity's frame-rate timer, MyVisualizer's visual mode, events and touch state
// (the vertical drag that sets the music volume), and the touch readers CMyVisOverlay draws from.
#include "visualizer.h"

#include <algorithm>
#include <cmath>

namespace jm {

static const PlayerScreen kPlayerDefaults;      // the timer may tick once after the object is gone
static const int kVisualModes = 5;
static const float kCmPerVolumeStep = 0.25f;    // CMyVisOverlay:53, :74-76

static PlayerScreen* Player(JNIEnv* env, jobject activity) {
    jfieldID f = env->GetFieldID(env->GetObjectClass(activity), "mNativePtr", "J");
    return From<PlayerScreen>(env->GetLongField(activity, f));
}

static void ForceRender(Visualizer* v) {
    if (v->player != nullptr)
        v->player->forceRender = 1;
}

// CMyVisOverlay's audio helpers, on the visualizer's activity.
static jint OverlayInt(JNIEnv* env, const char* method, jobject context) {
    jclass c = Cls("com/bravitra/jamssoft/jmusic/CMyVisOverlay");
    return env->CallStaticIntMethod(c, env->GetStaticMethodID(c, method, "(Landroid/content/Context;)I"), context);
}

static bool HeadsetOn(JNIEnv* env, jobject context) {
    jclass c = Cls("com/bravitra/jamssoft/jmusic/CMyVisOverlay");
    jmethodID m = env->GetStaticMethodID(c, "IsAnyTypeHeadsetOn", "(Landroid/content/Context;)Z");
    return env->CallStaticBooleanMethod(c, m, context);
}

static void SetVolume(JNIEnv* env, jobject context, int volume) {
    jclass c = Cls("com/bravitra/jamssoft/jmusic/CMyVisOverlay");
    env->CallStaticVoidMethod(c, env->GetStaticMethodID(c, "SetStreamVolume", "(Landroid/content/Context;I)V"), context,
                              volume);
}

static int HeadsetLimit(JNIEnv* env, jobject context) {
    return Common().pref->LoadInt("max_vol_on_headset", OverlayInt(env, "GetMaxStreamVolume", context));
}

// Pixels per cm, vertically.
static float DpCm(JNIEnv* env) {
    jobject app = Common().app;
    jobject res = env->CallObjectMethod(app, env->GetMethodID(env->GetObjectClass(app), "getResources",
                                                              "()Landroid/content/res/Resources;"));
    jobject dm = env->CallObjectMethod(res, env->GetMethodID(env->GetObjectClass(res), "getDisplayMetrics",
                                                             "()Landroid/util/DisplayMetrics;"));
    return env->GetFloatField(dm, env->GetFieldID(env->GetObjectClass(dm), "ydpi", "F")) / 2.54f;
}

static void Free(JNIEnv* env, Visualizer* v) {
    if (v == nullptr)
        return;
    env->DeleteGlobalRef(v->context);
    delete v;
}

}  // namespace jm

using namespace jm;

extern "C" {

// ---- PlayerActivity

jboolean JM_FN(PlayerActivity, nCreateNativeObject)(JNIEnv* env, jobject self) {
    env->SetLongField(self, env->GetFieldID(env->GetObjectClass(self), "mNativePtr", "J"), Ptr(new PlayerScreen()));
    return true;
}

jboolean JM_FN(PlayerActivity, nDeleteNativeObject)(JNIEnv* env, jobject self) {
    delete Player(env, self);
    env->SetLongField(self, env->GetFieldID(env->GetObjectClass(self), "mNativePtr", "J"), 0);
    return true;
}

jint JM_FN(PlayerActivity, getMaxTimerFrameRate)(JNIEnv* env, jobject self) {
    PlayerScreen* p = Player(env, self);
    return (p != nullptr ? p : &kPlayerDefaults)->maxFrameRate;
}

jint JM_FN(PlayerActivity, getTimerFrameRate)(JNIEnv* env, jobject self) {
    PlayerScreen* p = Player(env, self);
    return (p != nullptr ? p : &kPlayerDefaults)->frameRate;
}

jint JM_FN(PlayerActivity, getForceRenderCount)(JNIEnv* env, jobject self, jboolean decrement) {
    PlayerScreen* p = Player(env, self);
    if (p == nullptr)
        return 0;
    int count = p->forceRender;
    if (decrement && p->forceRender > 0)
        p->forceRender--;
    return count;
}

// ---- MyVisualizer

jlong JM_FN(MyVisualizer, nCreateNativeObject)(JNIEnv* env, jobject self, jobject, jlong, jlong player, jlong) {
    Visualizer* v = new Visualizer();
    jobject context = env->CallObjectMethod(self, env->GetMethodID(env->GetObjectClass(self), "getContext",
                                                                   "()Landroid/content/Context;"));
    v->context = env->NewGlobalRef(context);
    v->player = From<PlayerScreen>(player);
    return Ptr(v);
}

jboolean JM_FN(MyVisualizer, nSetVisualMode)(JNIEnv*, jobject, jlong ptr, jint mode) {
    if (ptr == 0 || mode < 0 || mode >= kVisualModes)
        return false;
    From<Visualizer>(ptr)->mode = mode;
    ForceRender(From<Visualizer>(ptr));
    return true;
}

jint JM_FN(MyVisualizer, nGetVisualMode)(JNIEnv*, jobject, jlong ptr) {
    return ptr == 0 ? 0 : From<Visualizer>(ptr)->mode;
}

// Responses from the player: 1 play status (new, old), 2 song changed, 4 repeat mode.
void JM_FN(MyVisualizer, nOnAction)(JNIEnv*, jobject, jlong ptr, jint action, jint p1, jint) {
    if (ptr == 0)
        return;
    Visualizer* v = From<Visualizer>(ptr);
    if (action == 1)
        v->playStatus = p1;
    ForceRender(v);
}

void JM_FN(MyVisualizer, nMyOnMusicFileChanged)(JNIEnv*, jobject, jlong ptr) {
    if (ptr != 0)
        From<Visualizer>(ptr)->imageDirty = true;
}

// Every event; a cancelled gesture gets no touch-up from COnTouchListener.
jboolean JM_FN(MyVisualizer, nOnTouch)(JNIEnv*, jobject, jlong ptr, jobject, jint actionMasked, jfloat, jfloat, jlong) {
    if (ptr != 0 && actionMasked == 3) {        // MotionEvent.ACTION_CANCEL
        From<Visualizer>(ptr)->fingerDown = false;
        From<Visualizer>(ptr)->op = 0;
    }
    return false;
}

void JM_FN(MyVisualizer, nOnTouchDown)(JNIEnv* env, jobject, jlong ptr, jfloat x, jfloat y) {
    if (ptr == 0)
        return;
    Visualizer* v = From<Visualizer>(ptr);
    v->downX = v->curX = x;
    v->downY = v->curY = y;
    v->fingerDown = true;
    v->op = 1;
    v->downs++;
    v->volumeWhenDown = OverlayInt(env, "GetCurStreamVolume", v->context);
}

// Once the finger has travelled one volume step, the drag is vertical (volume) or sideways (a swipe). A
// vertical drag sets the volume at touch down plus one step per 0.25 cm, as the overlay draws it, within
// 0..max and, with a headset on, at most max_vol_on_headset.
void JM_FN(MyVisualizer, nOnTouchMove)(JNIEnv* env, jobject, jlong ptr, jfloat x, jfloat y) {
    if (ptr == 0)
        return;
    Visualizer* v = From<Visualizer>(ptr);
    v->curX = x;
    v->curY = y;
    if (!v->fingerDown)
        return;
    float step = kCmPerVolumeStep * DpCm(env);
    float dx = std::fabs(x - v->downX), up = v->downY - y;
    if (v->op == 1 && std::max(dx, std::fabs(up)) >= step)
        v->op = std::fabs(up) >= dx ? 2 : 0;
    if (v->op != 2)
        return;
    int top = OverlayInt(env, "GetMaxStreamVolume", v->context);
    if (HeadsetOn(env, v->context))
        top = std::min(top, HeadsetLimit(env, v->context));
    int volume = std::max(0, std::min(top, v->volumeWhenDown + static_cast<int>(up / step)));
    if (volume != OverlayInt(env, "GetCurStreamVolume", v->context))
        SetVolume(env, v->context, volume);
}

void JM_FN(MyVisualizer, nOnTouchUp)(JNIEnv*, jobject, jlong ptr, jfloat x, jfloat y) {
    if (ptr == 0)
        return;
    Visualizer* v = From<Visualizer>(ptr);
    v->curX = x;
    v->curY = y;
    v->fingerDown = false;
    v->op = 0;
}

// A second finger makes a pinch: no volume drag.
void JM_FN(MyVisualizer, nOnZoomInOut)(JNIEnv*, jobject, jlong ptr, jfloat, jfloat) {
    if (ptr != 0)
        From<Visualizer>(ptr)->op = 0;
}

// Posted 1 s after every down and never cancelled: a finger held still since the latest down shows the next
// visual mode.
jboolean JM_FN(MyVisualizer, nOnTouchHold)(JNIEnv*, jobject, jlong ptr) {
    if (ptr == 0)
        return false;
    Visualizer* v = From<Visualizer>(ptr);
    if (++v->holds != v->downs || !v->fingerDown || v->op != 1)
        return false;
    v->mode = (v->mode + 1) % kVisualModes;
    ForceRender(v);
    return true;
}

void JM_FN(MyVisualizer, nOnDetachedFromWindow)(JNIEnv* env, jobject, jlong ptr) {
    Free(env, From<Visualizer>(ptr));
}

void JM_FN(MyVisualizer, nDeleteNativeObject)(JNIEnv* env, jobject, jlong ptr) {
    Free(env, From<Visualizer>(ptr));
}

// ---- CMyVisOverlay: the visualizer's touch state

jfloat JM_FN(CMyVisOverlay, nGetDeviceDpCm)(JNIEnv* env, jclass) {
    return DpCm(env);
}

jint JM_FN(CMyVisOverlay, nGetCurTouchOperation)(JNIEnv*, jclass, jlong h) {
    return h == 0 ? 0 : From<Visualizer>(h)->op;
}

jfloat JM_FN(CMyVisOverlay, nGetTouchDownPosX)(JNIEnv*, jclass, jlong h) {
    return h == 0 ? 0 : From<Visualizer>(h)->downX;
}

jfloat JM_FN(CMyVisOverlay, nGetTouchDownPosY)(JNIEnv*, jclass, jlong h) {
    return h == 0 ? 0 : From<Visualizer>(h)->downY;
}

jfloat JM_FN(CMyVisOverlay, nGetTouchCurPosX)(JNIEnv*, jclass, jlong h) {
    return h == 0 ? 0 : From<Visualizer>(h)->curX;
}

jfloat JM_FN(CMyVisOverlay, nGetTouchCurPosY)(JNIEnv*, jclass, jlong h) {
    return h == 0 ? 0 : From<Visualizer>(h)->curY;
}

jint JM_FN(CMyVisOverlay, nGetVolumeWhenTouchDown)(JNIEnv*, jclass, jlong h) {
    return h == 0 ? 0 : From<Visualizer>(h)->volumeWhenDown;
}

jint JM_FN(CMyVisOverlay, nGetHeadPhoneLimitVolume)(JNIEnv* env, jclass, jlong h) {
    return h == 0 ? 0 : HeadsetLimit(env, From<Visualizer>(h)->context);
}

}  // extern "C"
