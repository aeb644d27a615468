// The music DB (<filesDir>/music.db) and the live play list (<filesDir>/playlistlive.db).
#pragma once

#include "jmusic.h"

namespace jm {

// music.db holds one row per song, keyed as the list adapters read them:
//   music(filename TEXT PRIMARY KEY, songname, artist, album, duration, bitrate, samplerate,
//         channels, mime, filehash, extern_img_filepath, embed_img_dem)
// playlistlive.db holds the live play list in play order:
//   playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT NOT NULL)

// The process's music DB handle: the same on every call, never freed while the process lives.
struct MusicDb;
MusicDb* GetMusicDb();
sqlite3* Sqlite(MusicDb* music);

// "WxH" of an encoded picture (the embed_img_dem column); "" when it does not decode (scan.cpp).
std::string PictureDem(JNIEnv* env, const std::string& bytes);

// The live play list's files in play order; empty when there is none.
std::vector<std::string> PlayListFiles(const std::string& filesDir);

}  // namespace jm
