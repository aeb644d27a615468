// The music library on the main screen: the music DB handle, its song, artist and album lists as
// result-set snapshots, and the pictures the list rows decode through Java.
#include "musicdb.h"

#include <cstdarg>
#include <cstdio>

namespace jm {

static const char* kColumns = "filename, songname, artist, album, duration, bitrate, samplerate, channels, mime, "
                              "filehash, extern_img_filepath, embed_img_dem";

// A LIKE pattern that finds the text anywhere, with the pattern characters taken literally.
static std::string Contains(const std::string& text) {
    std::string p = "%";
    for (char c : text) {
        if (c == '%' || c == '_' || c == '\\')
            p += '\\';
        p += c;
    }
    return p + "%";
}

// The rows of a filter, narrowed by the search ("" none) on a song's title, artist or album:
//   /song: every song; /artist, /album: one row per group, a song of it standing for the group with the
//   group's name as its title ("" for songs without one); /artist/<name>, /album/<name>: that group's songs.
static ResultSet* MusicList(sqlite3* db, const std::string& filter, const std::string& search) {
    std::vector<std::string> params;
    std::string where = "1";
    if (!search.empty()) {
        where = "(songname LIKE ?1 ESCAPE '\\' OR artist LIKE ?1 ESCAPE '\\' OR album LIKE ?1 ESCAPE '\\')";
        params.push_back(Contains(search));
    }
    std::string key;                            // the column that groups the rows, for /artist and /album
    if (filter == "/artist" || filter == "/album") {
        key = filter.substr(1);
    } else if (filter.rfind("/artist/", 0) == 0 || filter.rfind("/album/", 0) == 0) {
        size_t slash = filter.find('/', 1);
        where += " AND COALESCE(" + filter.substr(1, slash - 1) + ", '') = ?" + std::to_string(params.size() + 1);
        params.push_back(filter.substr(slash + 1));
    } else if (filter != "/song") {
        return nullptr;
    }
    if (key.empty())
        return Query(db, std::string("SELECT ") + kColumns + " FROM music WHERE " + where +
                         " ORDER BY songname COLLATE NOCASE, filename", params);
    std::string name = "COALESCE(" + key + ", '')";
    std::string cols = "filename, " + name + " AS songname, " +
                       (key == "artist" ? name + " AS artist, album" : "artist, " + name + " AS album") +
                       ", duration, bitrate, samplerate, channels, mime, filehash, extern_img_filepath, embed_img_dem";
    return Query(db, "SELECT " + cols + " FROM music WHERE filename IN (SELECT MIN(filename) FROM music WHERE " +
                         where + " GROUP BY " + name + ") ORDER BY songname COLLATE NOCASE", params);
}

// Calls a static Java method that returns a Bitmap; null when it throws.
static jobject CallBitmap(JNIEnv* env, const char* cls, const char* name, const char* sig, ...) {
    jclass c = Cls(cls);
    va_list args;
    va_start(args, sig);
    jobject bitmap = env->CallStaticObjectMethodV(c, env->GetStaticMethodID(c, name, sig), args);
    va_end(args);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return nullptr;
    }
    return bitmap;
}

}  // namespace jm

using namespace jm;

extern "C" {

// ---- MainActivity: its native side is the UI context; the music DB outlives the activity.
jlong JM_FN(MainActivity, nOnCreate)(JNIEnv*, jobject, jlong ui) {
    return ui;
}

void JM_FN(MainActivity, nOnResume)(JNIEnv*, jobject, jlong) {
}

void JM_FN(MainActivity, nOnPause)(JNIEnv*, jobject, jlong) {
}

void JM_FN(MainActivity, nOnDestroy)(JNIEnv*, jobject, jlong) {
}

jlong JM_FN(MainActivity, nGetMusicInfoDb)(JNIEnv*, jobject, jlong activity) {
    return activity == 0 ? 0 : Ptr(GetMusicDb());
}

// ---- CMusicInfoDbJNI: adapters borrow the handle; the process keeps the DB open while it lives, so a
// reference count would never reach 0 and none is kept.
jlong JM_EVL(ext, CMusicInfoDbJNI, AddRef)(JNIEnv*, jclass, jlong db) {
    return db;
}

void JM_EVL(ext, CMusicInfoDbJNI, Release)(JNIEnv*, jclass, jlong) {
}

jlong JM_EVL(ext, CMusicInfoDbJNI, GetMusicList)(JNIEnv* env, jclass, jlong db, jstring filter, jstring search) {
    return db == 0 ? 0 : Ptr(MusicList(Sqlite(From<MusicDb>(db)), Str(env, filter), Str(env, search)));
}

// ---- CSqlite3ResultSetJNI: any ResultSet snapshot the library hands out.
jint JM_EVL(db, CSqlite3ResultSetJNI, GetRowCount)(JNIEnv*, jclass, jlong rs) {
    return rs == 0 ? 0 : static_cast<jint>(From<ResultSet>(rs)->rows.size());
}

void JM_EVL(db, CSqlite3ResultSetJNI, GetMap)(JNIEnv* env, jclass, jlong rs, jobject map, jint row) {
    ResultSet* r = From<ResultSet>(rs);
    if (r == nullptr || map == nullptr || row < 0 || row >= static_cast<jint>(r->rows.size()))
        return;
    jmethodID put = env->GetMethodID(Cls("java/util/Map"), "put",
                                     "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (size_t i = 0; i < r->cols.size(); i++) {
        jstring key = JStr(env, r->cols[i]);
        jstring value = JStrOrNull(env, r->rows[row][i].get());
        env->DeleteLocalRef(env->CallObjectMethod(map, put, key, value));
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(value);
    }
}

jstring JM_EVL(db, CSqlite3ResultSetJNI, GetText)(JNIEnv* env, jclass, jlong rs, jint row, jstring column) {
    return rs == 0 ? nullptr : JStrOrNull(env, From<ResultSet>(rs)->Get(row, Str(env, column)));
}

void JM_EVL(db, CSqlite3ResultSetJNI, Destory)(JNIEnv*, jclass, jlong rs) {
    delete From<ResultSet>(rs);
}

// ---- Pictures, decoded by BitmapFactory: at about the requested size, or in full for sizes <= 0.
jobject JM_EVL(graphics, CImageFactoryJNI, nDecodeByteArray)(JNIEnv* env, jclass, jbyteArray data, jint w, jint h) {
    if (data == nullptr)
        return nullptr;
    if (w > 0 && h > 0)
        return CallBitmap(env, "com/evlavan/graphics/CBitmap", "decodeByteArrayApproxSquare",
                          "([BII)Landroid/graphics/Bitmap;", data, w, h);
    return CallBitmap(env, "android/graphics/BitmapFactory", "decodeByteArray", "([BII)Landroid/graphics/Bitmap;",
                      data, 0, env->GetArrayLength(data));
}

jobject JM_EVL(graphics, CImageFactoryJNI, nDecodeFile)(JNIEnv* env, jclass, jstring path, jint w, jint h) {
    if (path == nullptr)
        return nullptr;
    if (w > 0 && h > 0)
        return CallBitmap(env, "com/evlavan/graphics/CBitmap", "decodeFileAproxSize",
                          "(Ljava/lang/String;II)Landroid/graphics/Bitmap;", path, w, h);
    return CallBitmap(env, "android/graphics/BitmapFactory", "decodeFile",
                      "(Ljava/lang/String;)Landroid/graphics/Bitmap;", path);
}

// The size and a 64-bit FNV-1a hash of the pixels, e.g. "64x64-cbf29ce484222325".
jstring JM_EVL(graphics, CBitmap, nGetBitmapHash)(JNIEnv* env, jclass, jint w, jint h, jintArray pixels) {
    uint64_t hash = 14695981039346656037ull;
    jsize n = pixels == nullptr ? 0 : env->GetArrayLength(pixels);
    if (n > 0) {
        jint* p = env->GetIntArrayElements(pixels, nullptr);
        for (jsize i = 0; i < n; i++)
            for (int b = 0; b < 32; b += 8) {
                hash ^= (static_cast<uint32_t>(p[i]) >> b) & 0xFF;
                hash *= 1099511628211ull;
            }
        env->ReleaseIntArrayElements(pixels, p, JNI_ABORT);
    }
    char text[64];
    snprintf(text, sizeof text, "%dx%d-%016llx", w, h, static_cast<unsigned long long>(hash));
    return JStr(env, text);
}

}  // extern "C"
