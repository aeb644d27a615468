// The player service's context: the play-status machine, the live play list walk, the album-art cache,
// the shared memory and the pointers the service reads.
#include "service.h"
#include "musicdb.h"

#include <fcntl.h>
#include <sys/mman.h>
#include <unistd.h>

#include <algorithm>

namespace jm {

static const int kIconPx = 128, kOptiPx = 512;  // album-art cache sizes (longer side)
static const int kSameOrBelow = 1;              // CBitmap.RESIZE_TYPE_SAMEORBELOW
#define BITMAP "Landroid/graphics/Bitmap;"
#define ASSETS "Landroid/content/res/AssetManager;"
#define STRING "Ljava/lang/String;"

ServiceContext* Service() {
    return Common().service;
}

static int Pref(const char* key, int def) {
    return Common().pref == nullptr ? def : Common().pref->LoadInt(key, def);
}

static void CallService(ServiceContext* s, const char* method, int a, int b, int c) {
    JNIEnv* env = Env();
    jclass cls = Cls("com/bravitra/jamssoft/jmusic/MyPlayerService");
    env->CallVoidMethod(s->service, env->GetMethodID(cls, method, "(III)V"), a, b, c);
}

// A song has played to its end (on the output's thread): the service answers with PLAY_NEXT, reason 4.
static void OnSongEnd(ServiceContext* s) {
    std::lock_guard<std::recursive_mutex> lock(s->lock);
    CallService(s, "sendServiceMessage", 1, 0, 0);
}

static void LoadOptions(ServiceContext* s) {
    PlayerOptions& o = s->options;
    o.tryHwDecoder = Pref("try_hw_decoder", 0) != 0;
    o.volumeRescale = Pref("enable_volume_rescale", 0) != 0;
    o.int32Player = Pref("enable_32bit_int_player", 0) != 0;
    o.floatPlayer = Pref("enable_float_player", 1) != 0;
    o.sampleRateConv = Pref("sample_rate_conv_algorithm", 0);
    s->output->SetOptions(o);
}

// Writes the status, duration and position to the shared memory.
static void Publish(ServiceContext* s) {
    SharedMem* m = s->shm;
    m->durationMs = s->current == nullptr ? 0 : s->current->durationMs;
    m->positionMs = s->output->PositionMs();
    m->posClockMs = NowMs();
    m->playStatus = s->status;
}

// Moves the output to the status (3 play, 2 pause, 1 stop) and tells the listeners on a change.
static void SetStatus(ServiceContext* s, int status) {
    int old = s->status;
    if (status == 3)
        s->output->Play();
    else if (status == 2)
        s->output->Pause();
    else
        s->output->Stop();
    s->status = status;
    Publish(s);
    if (status != old)
        CallService(s, "sendResponseMessage", 1, status, old);
}

static std::string ArtPath(ServiceContext* s, int index) {
    return s->filesDir + "/" + std::to_string(index);
}

// Writes the current song's picture as the album-art cache files under new indexes: a small "icon", its
// grey form and a large "opti". A song without a picture that decodes gets the main screen's default
// picture. The indexes are published and the previous song's files removed.
static void WriteAlbumArt(ServiceContext* s) {
    JNIEnv* env = Env();
    jclass cbitmap = Cls("com/evlavan/graphics/CBitmap");
    std::string picture = s->current->Picture(Pref("read_external_image_first", 1) != 0);
    jobject src = nullptr;
    if (!picture.empty()) {
        jsize n = static_cast<jsize>(picture.size());
        jbyteArray bytes = env->NewByteArray(n);
        env->SetByteArrayRegion(bytes, 0, n, reinterpret_cast<const jbyte*>(picture.data()));
        jmethodID decode = env->GetStaticMethodID(cbitmap, "decodeByteArrayAtSquareSizeInsideFit", "([BII)" BITMAP);
        src = env->CallStaticObjectMethod(cbitmap, decode, bytes, kOptiPx, 0);
    }
    if (src == nullptr) {
        jmethodID getAssets = env->GetMethodID(env->GetObjectClass(s->service), "getAssets", "()" ASSETS);
        jclass cjandroid = Cls("com/evlavan/android/CJAndroid");
        jmethodID load = env->GetStaticMethodID(cjandroid, "LoadBitmapFromAsset", "(" ASSETS STRING ")" BITMAP);
        src = env->CallStaticObjectMethod(cjandroid, load, env->CallObjectMethod(s->service, getAssets),
                                          JStr(env, "defimage/defmusic01.png"));
    }
    int index = 3 * s->artSerial++ + 1;
    if (src != nullptr) {
        jmethodID reduce = env->GetStaticMethodID(cbitmap, "ReduceSizeAtSquare", "(" BITMAP "II)" BITMAP);
        jmethodID gray = env->GetStaticMethodID(cbitmap, "toGrayScale", "(" BITMAP ")" BITMAP);
        jobject icon = env->CallStaticObjectMethod(cbitmap, reduce, src, kIconPx, kSameOrBelow);
        jobject forms[] = {icon, env->CallStaticObjectMethod(cbitmap, gray, icon),
                           env->CallStaticObjectMethod(cbitmap, reduce, src, kOptiPx, kSameOrBelow), src};
        jmethodID write = env->GetStaticMethodID(cbitmap, "writeToFile", "(" BITMAP STRING "II)Z");
        for (int i = 0; i < 3; i++)                  // icon and gray as PNG, opti as JPEG
            env->CallStaticBooleanMethod(cbitmap, write, forms[i], JStr(env, ArtPath(s, index + i)), i == 2 ? 0 : 1, 90);
        jclass cab = Cls("com/evlavan/android/CAndroidBitmap");
        for (jobject b : forms)
            env->CallStaticVoidMethod(cab, env->GetStaticMethodID(cab, "Recycle", "(" BITMAP ")V"), b);
    }
    SharedMem* m = s->shm;
    for (int old : {m->iconIndex, m->grayIndex, m->optiIndex})
        if (old > 0)
            unlink(ArtPath(s, old).c_str());
    m->iconIndex = index;
    m->grayIndex = index + 1;
    m->optiIndex = index + 2;
}

// Makes the file current, publishes its album art and plays it: responses 2, then 1 on a change. False
// when the file is not playable audio; nothing changes then.
static bool PlayFile(ServiceContext* s, const std::string& path, int listIndex) {
    MusicInfo* info = new MusicInfo();
    if (!info->Open(path)) {
        info->Release();
        return false;
    }
    if (s->current != nullptr)
        s->current->Release();
    s->current = info;
    s->currentFile = path;
    s->listIndex = listIndex;
    s->output->Open(*info);
    WriteAlbumArt(s);
    Publish(s);
    CallService(s, "sendResponseMessage", 2, 0, 0);
    SetStatus(s, 3);
    return true;
}

// Plays the live play list from entry i on, going by step past the files that do not play. Past either
// end the player stops: no repeat mode is ever set.
static void PlayFrom(ServiceContext* s, const std::vector<std::string>& files, int i, int step) {
    for (; i >= 0 && i < static_cast<int>(files.size()); i += step)
        if (PlayFile(s, files[i], i))
            return;
    SetStatus(s, 1);
}

// The current file's entry in the live play list (the one it was played as, else the first), or -1.
static int ListPos(ServiceContext* s, const std::vector<std::string>& files) {
    if (s->listIndex >= 0 && s->listIndex < static_cast<int>(files.size()) && files[s->listIndex] == s->currentFile)
        return s->listIndex;
    auto it = std::find(files.begin(), files.end(), s->currentFile);
    return it == files.end() ? -1 : static_cast<int>(it - files.begin());
}

// Play: a paused song resumes; when nothing plays, the live play list starts from its first entry.
static void Play(ServiceContext* s) {
    if (s->status == 2) {
        SetStatus(s, 3);
    } else if (s->status != 3) {
        std::vector<std::string> files = PlayListFiles(s->filesDir);
        if (files.empty()) {                    // MyApplication.showToastShort: "play list empty"
            JNIEnv* env = Env();
            jmethodID getApp = env->GetMethodID(env->GetObjectClass(s->service), "getApplication",
                                                "()Landroid/app/Application;");
            jobject app = env->CallObjectMethod(s->service, getApp);
            jclass cls = Cls("com/bravitra/jamssoft/jmusic/MyApplication");
            env->CallVoidMethod(app, env->GetMethodID(cls, "showToastShort", "(I)V"), 100);
        }
        PlayFrom(s, files, 0, 1);
    }
}

static ServiceContext* CreateService() {
    ServiceContext* s = new ServiceContext();
    s->filesDir = Common().filesDir;
    s->shmPath = s->filesDir + "/sharedmem";
    int fd = open(s->shmPath.c_str(), O_RDWR | O_CREAT | O_TRUNC, 0600);
    if (fd >= 0 && ftruncate(fd, sizeof(SharedMem)) == 0) {
        void* p = mmap(nullptr, sizeof(SharedMem), PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
        if (p != MAP_FAILED)
            s->shm = new (p) SharedMem();
    }
    if (fd >= 0)
        close(fd);
    s->output = AudioOutput::Create([s] { OnSongEnd(s); }, &s->shm->eq);
    LoadOptions(s);
    Publish(s);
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
    std::lock_guard<std::recursive_mutex> lock(s->lock);
    if (s->service != nullptr)
        env->DeleteGlobalRef(s->service);
    s->service = env->NewGlobalRef(self);
    env->SetLongField(self, env->GetFieldID(env->GetObjectClass(self), "mPlayServiceContextPtr", "J"), Ptr(s));
    return s->shm != nullptr;
}

// The player's messages (MyApplication's cmd* methods); the result is the status, or the reason for 4.
jint JM_FN(MyPlayerService, nOnSendMessage)(JNIEnv*, jobject, jlong ctx, jint msg, jint p1, jint p2) {
    if (ctx == 0)
        return 0;
    ServiceContext* s = From<ServiceContext>(ctx);
    std::lock_guard<std::recursive_mutex> lock(s->lock);
    switch (msg) {
    case 1:                                     // SET_PLAY_STATUS: p1 3 play, 2 pause, 1 stop; p2 reason
        s->reason = p2;
        if (p1 == 3)
            Play(s);
        else if (p1 == 2 && s->status == 3)
            SetStatus(s, 2);
        else if (p1 == 1)
            SetStatus(s, 1);
        break;
    case 3:                                     // TOGGLE_PLAYPAUSE; p2 reason
    case 100:                                   // the play button
        s->reason = msg == 3 ? p2 : 1;
        if (s->status == 3)
            SetStatus(s, 2);
        else
            Play(s);
        break;
    case 5:                                     // SET_PLAY_POS: p1 ms
        s->output->Seek(p1);
        Publish(s);
        break;
    case 10:                                    // PLAY_PREV, PLAY_NEXT; p2 reason
    case 11:
        if (p2 == 4 && !s->output->Ended())     // the end of a song the user has already left
            break;
        s->reason = p2;
        {
            std::vector<std::string> files = PlayListFiles(s->filesDir);
            int step = msg == 11 ? 1 : -1;
            PlayFrom(s, files, ListPos(s, files) + step, step);
        }
        break;
    case 1003:                                  // the player pref keys changed
        LoadOptions(s);
        break;
    }
    return msg == 4 ? s->reason : s->status;
}

// Plays the file (a tap on the music list or the play list) and walks the live play list from its entry.
jboolean JM_FN(MyPlayerService, nPlayFile)(JNIEnv* env, jobject, jlong ctx, jstring path, jint) {
    if (ctx == 0)
        return false;
    ServiceContext* s = From<ServiceContext>(ctx);
    std::lock_guard<std::recursive_mutex> lock(s->lock);
    std::string file = Str(env, path);
    std::vector<std::string> files = PlayListFiles(s->filesDir);
    auto it = std::find(files.begin(), files.end(), file);
    s->reason = 1;
    return PlayFile(s, file, it == files.end() ? -1 : static_cast<int>(it - files.begin()));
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
