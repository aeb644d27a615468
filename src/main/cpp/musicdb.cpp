// The music DB, <filesDir>/music.db: one row per song.
#include "musicdb.h"

namespace jm {

struct MusicDb {
    sqlite3* db = nullptr;
    std::string path;
};

MusicDb* GetMusicDb() {
    static std::mutex lock;
    static MusicDb* music = nullptr;
    std::lock_guard<std::mutex> guard(lock);
    std::string path = Common().filesDir + "/music.db";
    if (music == nullptr || music->path != path) {      // a new files folder: a new Application in the test host
        music = new MusicDb();                          // the old handle stays open for whoever still holds it
        music->path = path;
        music->db = OpenDb(path);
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
