// The UI process's context and the readers of the shared memory.
#include "jmusic.h"

#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>

namespace jm {

int64_t NowMs() {
    timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return static_cast<int64_t>(ts.tv_sec) * 1000 + ts.tv_nsec / 1000000;
}

int PositionMs(const SharedMem* m) {
    int64_t pos = m->positionMs;
    if (m->playStatus == 3)
        pos += NowMs() - m->posClockMs;
    if (pos > m->durationMs)
        pos = m->durationMs;
    return static_cast<int>(pos < 0 ? 0 : pos);
}

}  // namespace jm

using namespace jm;

extern "C" {

jlong JM_FN(MyApplication, nInitialize)(JNIEnv*, jobject) {
    UiContext* ui = new UiContext();
    LoadEqualizer(ui);
    return Ptr(ui);
}

void JM_FN(MyApplication, nServiceConnected)(JNIEnv*, jobject, jlong ui, jlong shm) {
    if (ui == 0)
        return;
    From<UiContext>(ui)->shm = From<SharedMem>(shm);
    PublishEqualizer(From<UiContext>(ui));
}

void JM_FN(MyApplication, nServiceDisconnected)(JNIEnv*, jobject, jlong ui) {
    if (ui != 0)
        From<UiContext>(ui)->shm = nullptr;
}

// Responses 1 and 2 from the player: nothing is kept on the UI side.
jint JM_FN(MyApplication, nOnMessage)(JNIEnv*, jobject, jlong, jint, jint, jint) {
    return 0;
}

jlong JM_FN(CMyApplicationContextJNI, nGetSharedMemPtr)(JNIEnv*, jclass, jlong ui) {
    return ui == 0 ? 0 : Ptr(From<UiContext>(ui)->shm);
}

jlong JM_FN(CMyApplicationContextJNI, nGetAndroidPrefPtr)(JNIEnv*, jclass, jlong ui) {
    return ui == 0 ? 0 : Ptr(Common().pref);
}

// Maps the service's shared-memory file read/write and shared at its size.
jlong JM_EVL(android, CAndroidSharedMem, nGetSharedMemPtr)(JNIEnv*, jclass, jint fd) {
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || st.st_size <= 0)
        return 0;
    void* p = mmap(nullptr, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    return p == MAP_FAILED ? 0 : Ptr(p);
}

jint JM_FN(CMySharedMemContextPtrJNI, nGetDuration)(JNIEnv*, jclass, jlong shm) {
    return shm == 0 ? 0 : From<SharedMem>(shm)->durationMs;
}

jint JM_FN(CMySharedMemContextPtrJNI, nGetPlayPosition)(JNIEnv*, jclass, jlong shm) {
    return shm == 0 ? 0 : PositionMs(From<SharedMem>(shm));
}

jint JM_FN(CMySharedMemContextPtrJNI, GetPlayStatus)(JNIEnv*, jclass, jlong shm) {
    return shm == 0 ? 0 : From<SharedMem>(shm)->playStatus;
}

jint JM_FN(CMySharedMemContextPtrJNI, GetIconFileIndex)(JNIEnv*, jclass, jlong shm) {
    return shm == 0 ? 0 : From<SharedMem>(shm)->iconIndex;
}

jint JM_FN(CMySharedMemContextPtrJNI, GetGrayFileIndex)(JNIEnv*, jclass, jlong shm) {
    return shm == 0 ? 0 : From<SharedMem>(shm)->grayIndex;
}

jint JM_FN(CMySharedMemContextPtrJNI, GetOptiFileIndex)(JNIEnv*, jclass, jlong shm) {
    return shm == 0 ? 0 : From<SharedMem>(shm)->optiIndex;
}

}  // extern "C"
