// The player service's context: shared memory, the current file and the pointers the service reads.
#include "service.h"

#include <fcntl.h>
#include <sys/mman.h>
#include <unistd.h>

namespace jm {

ServiceContext* Service() {
    return Common().service;
}

static ServiceContext* CreateService() {
    ServiceContext* s = new ServiceContext();
    s->shmPath = Common().filesDir + "/sharedmem";
    int fd = open(s->shmPath.c_str(), O_RDWR | O_CREAT | O_TRUNC, 0600);
    if (fd >= 0 && ftruncate(fd, sizeof(SharedMem)) == 0) {
        void* p = mmap(nullptr, sizeof(SharedMem), PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
        if (p != MAP_FAILED)
            s->shm = new (p) SharedMem();
    }
    if (fd >= 0)
        close(fd);
    s->shm->playStatus = 1;
    return s;
}

}  // namespace jm

using namespace jm;

extern "C" {

// Creates the process's service context, or reuses it for a later service instance.
jboolean JM_FN(MyPlayerService, nOnCreateService)(JNIEnv* env, jobject self, jobject) {
    ServiceContext*& s = Common().service;
    if (s == nullptr)
        s = CreateService();
    if (s->service != nullptr)
        env->DeleteGlobalRef(s->service);
    s->service = env->NewGlobalRef(self);
    env->SetLongField(self, env->GetFieldID(env->GetObjectClass(self), "mPlayServiceContextPtr", "J"), Ptr(s));
    return s->shm != nullptr;
}

jobject JM_FN(MyPlayerService, nGetSharedParcelFileDescriptor)(JNIEnv* env, jobject, jlong ctx) {
    if (ctx == 0)
        return nullptr;
    jclass fileCls = Cls("java/io/File"), pfdCls = Cls("android/os/ParcelFileDescriptor");
    jobject file = env->NewObject(fileCls, env->GetMethodID(fileCls, "<init>", "(Ljava/lang/String;)V"),
                                  JStr(env, From<ServiceContext>(ctx)->shmPath));
    jobject pfd = env->CallStaticObjectMethod(pfdCls, env->GetStaticMethodID(pfdCls, "open", "(Ljava/io/File;I)Landroid/os/ParcelFileDescriptor;"),
                                              file, 0x30000000);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return nullptr;
    }
    return pfd;
}

jstring JM_FN(MyPlayerService, nGetCurrentFilePath)(JNIEnv* env, jobject, jlong ctx) {
    if (ctx == 0)
        return JStr(env, "");
    ServiceContext* s = From<ServiceContext>(ctx);
    std::lock_guard<std::recursive_mutex> lock(s->lock);
    return JStr(env, s->currentFile);
}

jlong JM_FN(CMyServiceContextJNI, GetSharedMemPtr)(JNIEnv*, jclass, jlong ctx) {
    return ctx == 0 ? 0 : Ptr(From<ServiceContext>(ctx)->shm);
}

// The current song's info, or 0; the caller releases it once.
jlong JM_FN(CMyServiceContextJNI, GetCurrentMusicInfoPtr)(JNIEnv*, jclass, jlong ctx, jboolean) {
    if (ctx == 0)
        return 0;
    ServiceContext* s = From<ServiceContext>(ctx);
    std::lock_guard<std::recursive_mutex> lock(s->lock);
    return s->current == nullptr ? 0 : Ptr(s->current->AddRef());
}

jlong JM_FN(CMyServiceContextJNI, GetAndroidPrefDbPtr)(JNIEnv*, jclass, jlong ctx) {
    return ctx == 0 ? 0 : Ptr(Common().pref);
}

}  // extern "C"
