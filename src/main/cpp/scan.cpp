// The media scan: MyApplication.nRescanMedia rebuilds the music DB from the device's audio files;
// CJMusicCommon.GetHashFromFileNamePart, the hash that picks a song's default icon.
#include "musicdb.h"
#include "musicinfo.h"

#include <set>

namespace jm {

// FNV-1a over the file name part of a path (after the last '/'), kept in 0..INT32_MAX: the list
// adapters parse it as an int and use it as an index.
static int32_t FileNameHash(const std::string& path) {
    uint32_t h = 2166136261u;
    for (size_t i = path.rfind('/') == std::string::npos ? 0 : path.rfind('/') + 1; i < path.size(); i++)
        h = (h ^ static_cast<unsigned char>(path[i])) * 16777619u;
    return static_cast<int32_t>(h & 0x7FFFFFFF);
}

// "WxH" of an encoded picture, from BitmapFactory's bounds-only decode; "" when it does not decode.
std::string PictureDem(JNIEnv* env, const std::string& bytes) {
    if (bytes.empty())
        return "";
    jclass optionsCls = Cls("android/graphics/BitmapFactory$Options");
    jobject options = env->NewObject(optionsCls, env->GetMethodID(optionsCls, "<init>", "()V"));
    env->SetBooleanField(options, env->GetFieldID(optionsCls, "inJustDecodeBounds", "Z"), JNI_TRUE);
    jbyteArray data = env->NewByteArray(static_cast<jsize>(bytes.size()));
    env->SetByteArrayRegion(data, 0, static_cast<jsize>(bytes.size()),
                            reinterpret_cast<const jbyte*>(bytes.data()));
    jclass factory = Cls("android/graphics/BitmapFactory");
    const char* sig = "([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;";
    jmethodID decode = env->GetStaticMethodID(factory, "decodeByteArray", sig);
    jobject bitmap = env->CallStaticObjectMethod(factory, decode, data, 0, env->GetArrayLength(data), options);
    if (env->ExceptionCheck())
        env->ExceptionClear();
    int w = env->GetIntField(options, env->GetFieldID(optionsCls, "outWidth", "I"));
    int h = env->GetIntField(options, env->GetFieldID(optionsCls, "outHeight", "I"));
    env->DeleteLocalRef(bitmap);
    env->DeleteLocalRef(data);
    env->DeleteLocalRef(options);
    return w > 0 && h > 0 ? std::to_string(w) + "x" + std::to_string(h) : "";
}

// The paths MediaStore lists, through CJMusicCommon.LoadMusicFileList(context).
static std::vector<std::string> MusicFileList(JNIEnv* env, jobject context) {
    std::vector<std::string> paths;
    jclass common = Cls("com/bravitra/jamssoft/jmusic/CJMusicCommon");
    jmethodID load = env->GetStaticMethodID(common, "LoadMusicFileList",
                                            "(Landroid/content/Context;)[Ljava/lang/String;");
    jobjectArray list = static_cast<jobjectArray>(env->CallStaticObjectMethod(common, load, context));
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return paths;
    }
    for (jsize i = 0; list != nullptr && i < env->GetArrayLength(list); i++) {
        jstring s = static_cast<jstring>(env->GetObjectArrayElement(list, i));
        if (s != nullptr)
            paths.push_back(Str(env, s));
        env->DeleteLocalRef(s);
    }
    return paths;
}

static void PostProgress(JNIEnv* env, jobject handler, int done, int total) {
    jobject msg = env->CallObjectMethod(handler, env->GetMethodID(Cls("android/os/Handler"), "obtainMessage",
                                                                  "(III)Landroid/os/Message;"), 1, done, total);
    env->CallVoidMethod(msg, env->GetMethodID(Cls("android/os/Message"), "sendToTarget", "()V"));
    env->DeleteLocalRef(msg);
}

// Writes one row per readable song, drops the rows of files no longer listed or no longer readable,
// in one transaction on its own connection: readers of the shared handle see the old rows until
// the commit.
static void Rescan(JNIEnv* env, jobject app, jobject handler) {
    GetMusicDb();
    std::vector<std::string> paths = MusicFileList(env, app);
    sqlite3* db = OpenDb(Common().filesDir + "/music.db");
    Exec(db, "BEGIN");
    std::set<std::string> kept;
    int total = static_cast<int>(paths.size());
    for (int i = 0; i < total; i++) {
        MusicInfo m;
        if (m.Open(paths[i])) {
            std::string name = paths[i].substr(paths[i].rfind('/') + 1);
            Exec(db, "INSERT OR REPLACE INTO music (filename, songname, artist, album, duration, bitrate, samplerate, "
                     "channels, mime, filehash, extern_img_filepath, embed_img_dem) VALUES (?, ?, NULLIF(?, ''), "
                     "NULLIF(?, ''), CAST(? AS INTEGER), CAST(? AS INTEGER), CAST(? AS INTEGER), CAST(? AS INTEGER), "
                     "?, ?, NULLIF(?, ''), NULLIF(?, ''))",
                 {paths[i], m.title.empty() ? name : m.title, m.artist, m.album, std::to_string(m.durationMs),
                  std::to_string(m.bitRate), std::to_string(m.sampleRate), std::to_string(m.channels), m.mime,
                  std::to_string(FileNameHash(paths[i])), m.externImagePath, PictureDem(env, m.embedImage)});
            kept.insert(paths[i]);
        }
        PostProgress(env, handler, i + 1, total);
    }
    std::unique_ptr<ResultSet> rows(Query(db, "SELECT filename FROM music"));
    for (size_t i = 0; rows && i < rows->rows.size(); i++)
        if (rows->rows[i][0] && kept.count(*rows->rows[i][0]) == 0)
            Exec(db, "DELETE FROM music WHERE filename = ?", {*rows->rows[i][0]});
    Exec(db, "COMMIT");
    sqlite3_close(db);
    Common().pref->IncreaseInt("media_scanned_count", 1);
    Common().pref->SaveInt("request_media_scan_count", 0);
}

}  // namespace jm

using namespace jm;

extern "C" {

// Blocking, on the splash screen's worker thread; progress goes to the handler as (1, done, total).
void JM_FN(MyApplication, nRescanMedia)(JNIEnv* env, jobject app, jlong, jobject handler) {
    Rescan(env, app, handler);
}

jlong JM_FN(CJMusicCommon, GetHashFromFileNamePart)(JNIEnv* env, jclass, jstring name) {
    return FileNameHash(Str(env, name));
}

}  // extern "C"
