// The preference store: an SQLite key/value file. Every write reaches the file at once, so each
// handle on the same file sees it.
#include "jmusic.h"

#include <charconv>

namespace jm {

PrefDb* PrefDb::Open(const std::string& path) {
    sqlite3* db = OpenDb(path);
    if (db == nullptr || !Exec(db, "CREATE TABLE IF NOT EXISTS pref (key TEXT PRIMARY KEY, value)")) {
        sqlite3_close(db);
        return nullptr;
    }
    PrefDb* p = new PrefDb();
    p->db = db;
    return p;
}

PrefDb::~PrefDb() {
    sqlite3_close(db);
}

int PrefDb::LoadInt(const std::string& key, int def) {
    std::unique_ptr<ResultSet> rs(Query(db, "SELECT CAST(value AS INTEGER) FROM pref WHERE key = ?", {key}));
    if (!rs || rs->rows.empty() || !rs->rows[0][0])
        return def;
    return std::stoi(*rs->rows[0][0]);
}

bool PrefDb::SaveInt(const std::string& key, int value) {
    return Exec(db, "INSERT OR REPLACE INTO pref (key, value) VALUES (?, CAST(? AS INTEGER))", {key, std::to_string(value)});
}

bool PrefDb::IncreaseInt(const std::string& key, int step) {
    return Exec(db, "INSERT INTO pref (key, value) VALUES (?1, CAST(?2 AS INTEGER)) "
                    "ON CONFLICT(key) DO UPDATE SET value = CAST(value AS INTEGER) + CAST(?2 AS INTEGER)",
                {key, std::to_string(step)});
}

float PrefDb::LoadFloat(const std::string& key, float def) {
    std::unique_ptr<ResultSet> rs(Query(db, "SELECT CAST(value AS REAL) FROM pref WHERE key = ?", {key}));
    if (!rs || rs->rows.empty() || !rs->rows[0][0])
        return def;
    float value = def;                          // from_chars and to_chars: no locale in the way
    std::from_chars(rs->rows[0][0]->data(), rs->rows[0][0]->data() + rs->rows[0][0]->size(), value);
    return value;
}

bool PrefDb::SaveFloat(const std::string& key, float value) {
    char text[32];
    *std::to_chars(text, text + sizeof(text) - 1, value).ptr = '\0';
    return Exec(db, "INSERT OR REPLACE INTO pref (key, value) VALUES (?, CAST(? AS REAL))", {key, text});
}

}  // namespace jm

using namespace jm;

extern "C" {

jlong JM_EVL(android, CAndroidPrefDbJNI, CreateNewInstance)(JNIEnv* env, jclass, jstring path) {
    return Ptr(PrefDb::Open(Str(env, path)));
}

jint JM_EVL(android, CAndroidPrefDbJNI, LoadInt32)(JNIEnv* env, jclass, jlong pref, jstring key, jint def) {
    return pref == 0 ? def : From<PrefDb>(pref)->LoadInt(Str(env, key), def);
}

jboolean JM_EVL(android, CAndroidPrefDbJNI, SaveInt32)(JNIEnv* env, jclass, jlong pref, jstring key, jint value) {
    return pref != 0 && From<PrefDb>(pref)->SaveInt(Str(env, key), value);
}

jboolean JM_EVL(android, CAndroidPrefDbJNI, IncreaseInt32)(JNIEnv* env, jclass, jlong pref, jstring key, jint step) {
    return pref != 0 && From<PrefDb>(pref)->IncreaseInt(Str(env, key), step);
}

void JM_EVL(android, CAndroidPrefDbJNI, Destroy)(JNIEnv*, jclass, jlong pref) {
    delete From<PrefDb>(pref);
}

}  // extern "C"
