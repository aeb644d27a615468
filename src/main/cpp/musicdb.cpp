// The music DB, <filesDir>/music.db: one row per song.
#include "musicdb.h"

namespace jm {

struct MusicDb {
    sqlite3* db = nullptr;
};

MusicDb* GetMusicDb() {
    static std::mutex lock;
    std::lock_guard<std::mutex> guard(lock);
    MusicDb*& music = Common().music;
    if (music == nullptr) {
        music = new MusicDb();
        music->db = OpenDb(Common().filesDir + "/music.db");
        Exec(music->db, "CREATE TABLE IF NOT EXISTS music (filename TEXT PRIMARY KEY, songname TEXT, artist TEXT, album TEXT, "
                        "duration INTEGER, bitrate INTEGER, samplerate INTEGER, channels INTEGER, mime TEXT, filehash TEXT, "
                        "extern_img_filepath TEXT, embed_img_dem TEXT)");
    }
    return music;
}

sqlite3* Sqlite(MusicDb* music) {
    return music->db;
}

}  // namespace jm
