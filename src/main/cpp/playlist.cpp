// The live play list, <filesDir>/playlistlive.db: written by the main screen, walked by the player.
#include "musicdb.h"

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

}  // extern "C"
