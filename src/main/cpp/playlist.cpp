// The live play list, <filesDir>/playlistlive.db: written by the main screen, walked by the player.
#include "musicdb.h"
#include "musicinfo.h"

namespace jm {

static sqlite3* OpenPlayList(const std::string& dbPath) {
    sqlite3* db = OpenDb(dbPath);
    if (db != nullptr && !Exec(db, "CREATE TABLE IF NOT EXISTS playlist (id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT NOT NULL)")) {
        sqlite3_close(db);
        return nullptr;
    }
    return db;
}

std::vector<std::string> PlayListFiles(const std::string& filesDir) {
    std::vector<std::string> files;
    sqlite3* db = OpenPlayList(filesDir + "/playlistlive.db");
    std::unique_ptr<ResultSet> rs(Query(db, "SELECT file_path FROM playlist ORDER BY id"));
    if (rs)
        for (auto& row : rs->rows)
            files.push_back(*row[0]);
    sqlite3_close(db);
    return files;
}

static std::string* TextOrNull(const std::string& text) {
    return text.empty() ? nullptr : new std::string(text);
}

// Fills a play list row whose song is not in the music DB from the file itself, as the scan writes a song:
// the title, else the file name; empty texts as null.
static void FillFromFile(JNIEnv* env, std::vector<std::unique_ptr<std::string>>& row) {
    std::string path = *row[1];
    MusicInfo m;
    m.Open(path);
    row[0].reset(new std::string(path));
    row[2].reset(new std::string(m.title.empty() ? path.substr(path.rfind('/') + 1) : m.title));
    row[3].reset(TextOrNull(m.artist));
    row[4].reset(TextOrNull(m.album));
    row[5].reset(TextOrNull(m.externImagePath));
    row[6].reset(TextOrNull(PictureDem(env, m.embedImage)));
}

}  // namespace jm

using namespace jm;

extern "C" {

// Appends the files (null entries skipped) after clearing the list when asked; returns the count added.
JNIEXPORT jint JNICALL Java_com_evlavan_collections_CPlayListManagerJNI_AppendItem2PlayList(JNIEnv* env, jclass, jstring dbPath, jobjectArray files, jboolean clearFirst) {
    sqlite3* db = OpenPlayList(Str(env, dbPath));
    if (db == nullptr)
        return 0;
    int added = 0;
    Exec(db, "BEGIN");
    if (clearFirst)
        Exec(db, "DELETE FROM playlist");
    jsize n = files == nullptr ? 0 : env->GetArrayLength(files);
    for (jsize i = 0; i < n; i++) {
        jstring f = static_cast<jstring>(env->GetObjectArrayElement(files, i));
        if (f != nullptr && Exec(db, "INSERT INTO playlist (file_path) VALUES (?)", {Str(env, f)}))
            added++;
        env->DeleteLocalRef(f);
    }
    Exec(db, "COMMIT");
    sqlite3_close(db);
    return added;
}

// The live play list's rows in play order with each song's tags and pictures: from the music DB, else read
// from the file. Columns: filename, file_path, songname, artist, album, extern_img_filepath, embed_img_dem.
jlong JM_FN(CMyPlayListAdapter, nGetPlayListItems)(JNIEnv* env, jclass, jstring filesDir) {
    std::string dir = Str(env, filesDir);
    sqlite3* db = OpenPlayList(dir + "/playlistlive.db");
    if (db == nullptr)
        return 0;
    Exec(db, "ATTACH DATABASE ? AS lib", {dir + "/music.db"});
    ResultSet* rs = Query(db, "SELECT m.filename AS filename, p.file_path AS file_path, m.songname AS songname, "
                              "m.artist AS artist, m.album AS album, m.extern_img_filepath AS extern_img_filepath, "
                              "m.embed_img_dem AS embed_img_dem "
                              "FROM playlist p LEFT JOIN lib.music m ON m.filename = p.file_path ORDER BY p.id");
    if (rs == nullptr)                          // no music DB yet
        rs = Query(db, "SELECT NULL AS filename, file_path, NULL AS songname, NULL AS artist, NULL AS album, "
                       "NULL AS extern_img_filepath, NULL AS embed_img_dem FROM playlist ORDER BY id");
    sqlite3_close(db);
    if (rs != nullptr)
        for (auto& row : rs->rows)
            if (row[0] == nullptr)
                FillFromFile(env, row);
    return Ptr(rs);
}

// Takes one entry of the file out of the live play list.
void JM_FN(CMyPlayListAdapter, nRemoveItem)(JNIEnv* env, jclass, jstring filesDir, jstring filePath) {
    sqlite3* db = OpenPlayList(Str(env, filesDir) + "/playlistlive.db");
    Exec(db, "DELETE FROM playlist WHERE id = (SELECT MIN(id) FROM playlist WHERE file_path = ?)",
         {Str(env, filePath)});
    sqlite3_close(db);
}

}  // extern "C"
