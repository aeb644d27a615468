// libJMusic: the native side of JMusic. Declarations shared by its parts.
#pragma once

#include <jni.h>
#include <sqlite3.h>

#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

#define JM_FN(cls, name) JNIEXPORT JNICALL Java_com_bravitra_jamssoft_jmusic_##cls##_##name
#define JM_EVL(pkg, cls, name) JNIEXPORT JNICALL Java_com_evlavan_##pkg##_##cls##_##name

namespace jm {

// ---- JNI helpers (core.cpp)
extern JavaVM* gVm;
JNIEnv* Env();                                  // the calling thread's env, attached if needed
std::string Str(JNIEnv* env, jstring s);        // "" for null
jstring JStr(JNIEnv* env, const std::string& utf8);
jstring JStrOrNull(JNIEnv* env, const std::string* utf8);
jclass Cls(const char* name);                   // global ref cached in JNI_OnLoad (app classes too)
jlong Ptr(const void* p);
template <class T> T* From(jlong h) { return reinterpret_cast<T*>(static_cast<intptr_t>(h)); }

// ---- SQLite helpers (core.cpp)
sqlite3* OpenDb(const std::string& path);       // WAL-free, busy timeout set; null on failure
bool Exec(sqlite3* db, const std::string& sql, const std::vector<std::string>& params = {});

// A snapshot of a query: random access by row, stable while the DB changes.
struct ResultSet {
    std::vector<std::string> cols;
    std::vector<std::vector<std::unique_ptr<std::string>>> rows;   // null column -> nullptr
    const std::string* Get(int row, const std::string& col) const;
};
ResultSet* Query(sqlite3* db, const std::string& sql, const std::vector<std::string>& params = {});

// ---- Preferences: an SQLite key/value file (pref.cpp)
struct PrefDb {
    sqlite3* db = nullptr;
    static PrefDb* Open(const std::string& path);
    ~PrefDb();
    int LoadInt(const std::string& key, int def);
    bool SaveInt(const std::string& key, int value);
    bool IncreaseInt(const std::string& key, int step);
};

// ---- The per-process context (core.cpp), made anew by each MyApplication.onCreate
struct ServiceContext;
struct MusicDb;
struct CommonContext {
    bool isService = false;
    std::string filesDir;                       // the app's files folder
    jobject app = nullptr;                      // global ref to MyApplication
    PrefDb* pref = nullptr;                     // <filesDir>/pref.db
    ServiceContext* service = nullptr;          // made by the first MyPlayerService.onCreate
    MusicDb* music = nullptr;                   // <filesDir>/music.db, opened on first use
};
CommonContext& Common();

// ---- Shared memory between the service context and the UI context. The service maps the file
// <filesDir>/sharedmem; the UI maps the same file through the binder's ParcelFileDescriptor.
struct Equalizer {
    int32_t enabled = 0;
    float preamp = 0;                           // dB, -12..12
    float hz[10] = {31.2f, 62.5f, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    float bw[10] = {2.1449077f, 2.1449077f, 2.1449077f, 2.1449077f, 2.1449077f,
                    2.1449077f, 2.1449077f, 2.1449077f, 2.1449077f, 2.1449077f};
    float gain[10] = {};                        // dB, -12..12
    float stereo = 0;                           // 0..1.5
    float balance = 0;                          // -1..1
    char preset[16] = "FLAT";
};
struct SharedMem {
    int32_t playStatus;                         // 0 unknown, 1 stopped, 2 paused, 3 playing
    int32_t durationMs;
    int32_t positionMs;                         // at posClockMs; grows with the clock while playing
    int64_t posClockMs;                         // CLOCK_MONOTONIC ms of positionMs
    int32_t iconIndex, grayIndex, optiIndex;    // album-art cache files <filesDir>/<index>
    Equalizer eq;                               // written by the UI context, read by the player
};
int64_t NowMs();                                // CLOCK_MONOTONIC in ms
int PositionMs(const SharedMem* m);             // the position now, within the duration

// ---- The UI process's context (context.cpp)
struct UiContext {
    SharedMem* shm = nullptr;                   // mapped from the service, or null
    Equalizer eq;                               // loaded from pref.db
};

}  // namespace jm
