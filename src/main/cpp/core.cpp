// libJMusic core: JNI_OnLoad, class cache, string and SQLite helpers, the per-process context.
#include "jmusic.h"

#include <unistd.h>

namespace jm {

JavaVM* gVm = nullptr;
static std::mutex gClassLock;
static std::map<std::string, jclass> gClasses;

// Looked up once in JNI_OnLoad: threads the library starts find only system classes.
static const char* kClasses[] = {
    "com/bravitra/jamssoft/jmusic/MyApplication",
    "com/bravitra/jamssoft/jmusic/MyPlayerService",
    "com/bravitra/jamssoft/jmusic/CJMusicCommon",
    "com/bravitra/jamssoft/jmusic/CMyVisOverlay",
    "com/evlavan/graphics/CBitmap",
    "com/evlavan/collections/CHashMapStringString",
    "android/os/Handler",
    "android/os/Message",
    "android/os/ParcelFileDescriptor",
    "android/graphics/Bitmap",
    "android/graphics/BitmapFactory",
    "java/io/File",
    "java/util/Map",
};

JNIEnv* Env() {
    JNIEnv* env = nullptr;
    if (gVm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK)
        gVm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), nullptr);
    return env;
}

jclass Cls(const char* name) {
    std::lock_guard<std::mutex> lock(gClassLock);
    auto it = gClasses.find(name);
    if (it != gClasses.end())
        return it->second;
    JNIEnv* env = Env();
    jclass c = env->FindClass(name);
    if (c == nullptr) {
        env->ExceptionClear();
        return nullptr;
    }
    jclass g = static_cast<jclass>(env->NewGlobalRef(c));
    env->DeleteLocalRef(c);
    gClasses[name] = g;
    return g;
}

std::string Str(JNIEnv* env, jstring s) {
    if (s == nullptr)
        return "";
    // GetStringUTFChars gives modified UTF-8; convert from UTF-16 to get plain UTF-8.
    const jchar* c = env->GetStringChars(s, nullptr);
    jsize n = env->GetStringLength(s);
    std::string out;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (cp < 0x80) {
            out += static_cast<char>(cp);
        } else if (cp < 0x800) {
            out += static_cast<char>(0xC0 | (cp >> 6));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += static_cast<char>(0xE0 | (cp >> 12));
            out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        } else {
            out += static_cast<char>(0xF0 | (cp >> 18));
            out += static_cast<char>(0x80 | ((cp >> 12) & 0x3F));
            out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

jstring JStr(JNIEnv* env, const std::string& s) {
    std::vector<jchar> u;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        uint32_t cp;
        int len = b < 0x80 ? 1 : b < 0xE0 ? 2 : b < 0xF0 ? 3 : 4;
        cp = len == 1 ? b : len == 2 ? (b & 0x1F) : len == 3 ? (b & 0x0F) : (b & 0x07);
        for (int k = 1; k < len && i + k < s.size(); k++)
            cp = (cp << 6) | (static_cast<unsigned char>(s[i + k]) & 0x3F);
        i += len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u.push_back(static_cast<jchar>(0xD800 + (cp >> 10)));
            u.push_back(static_cast<jchar>(0xDC00 + (cp & 0x3FF)));
        } else {
            u.push_back(static_cast<jchar>(cp));
        }
    }
    return env->NewString(u.data(), static_cast<jsize>(u.size()));
}

jstring JStrOrNull(JNIEnv* env, const std::string* s) {
    return s == nullptr ? nullptr : JStr(env, *s);
}

jlong Ptr(const void* p) {
    return static_cast<jlong>(reinterpret_cast<intptr_t>(p));
}

sqlite3* OpenDb(const std::string& path) {
    sqlite3* db = nullptr;
    if (sqlite3_open_v2(path.c_str(), &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX,
                        nullptr) != SQLITE_OK) {
        sqlite3_close(db);
        return nullptr;
    }
    sqlite3_busy_timeout(db, 5000);
    return db;
}

static sqlite3_stmt* Prepare(sqlite3* db, const std::string& sql, const std::vector<std::string>& params) {
    sqlite3_stmt* st = nullptr;
    if (db == nullptr || sqlite3_prepare_v2(db, sql.c_str(), -1, &st, nullptr) != SQLITE_OK)
        return nullptr;
    for (size_t i = 0; i < params.size(); i++)
        sqlite3_bind_text(st, static_cast<int>(i + 1), params[i].c_str(), -1, SQLITE_TRANSIENT);
    return st;
}

bool Exec(sqlite3* db, const std::string& sql, const std::vector<std::string>& params) {
    sqlite3_stmt* st = Prepare(db, sql, params);
    if (st == nullptr)
        return false;
    int rc;
    while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
    }
    sqlite3_finalize(st);
    return rc == SQLITE_DONE;
}

ResultSet* Query(sqlite3* db, const std::string& sql, const std::vector<std::string>& params) {
    sqlite3_stmt* st = Prepare(db, sql, params);
    if (st == nullptr)
        return nullptr;
    ResultSet* rs = new ResultSet();
    int n = sqlite3_column_count(st);
    for (int i = 0; i < n; i++)
        rs->cols.push_back(sqlite3_column_name(st, i));
    int rc;
    while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
        rs->rows.emplace_back();
        for (int i = 0; i < n; i++) {
            const unsigned char* t = sqlite3_column_text(st, i);
            rs->rows.back().emplace_back(t == nullptr ? nullptr : new std::string(reinterpret_cast<const char*>(t)));
        }
    }
    sqlite3_finalize(st);
    if (rc != SQLITE_DONE) {
        delete rs;
        return nullptr;
    }
    return rs;
}

const std::string* ResultSet::Get(int row, const std::string& col) const {
    if (row < 0 || row >= static_cast<int>(rows.size()))
        return nullptr;
    for (size_t i = 0; i < cols.size(); i++)
        if (cols[i] == col)
            return rows[row][i].get();
    return nullptr;
}

static CommonContext* gCommon = new CommonContext();

CommonContext& Common() {
    return *gCommon;
}

}  // namespace jm

using namespace jm;

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    gVm = vm;
    for (const char* name : kClasses)
        Cls(name);
    return JNI_VERSION_1_6;
}

// The first call of the process: keeps the application, its files folder and its pref.db.
jlong JM_FN(MyApplication, nNewCommonContext)(JNIEnv* env, jobject app, jboolean service) {
    gCommon = new CommonContext();
    CommonContext& c = Common();
    c.isService = service;
    c.app = env->NewGlobalRef(app);
    jobject dir = env->CallObjectMethod(app, env->GetMethodID(env->GetObjectClass(app), "getFilesDir", "()Ljava/io/File;"));
    jstring path = static_cast<jstring>(env->CallObjectMethod(dir, env->GetMethodID(Cls("java/io/File"), "getAbsolutePath", "()Ljava/lang/String;")));
    c.filesDir = Str(env, path);
    c.pref = PrefDb::Open(c.filesDir + "/pref.db");
    return Ptr(&c);
}

}  // extern "C"
