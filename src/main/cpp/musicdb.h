// The music DB (<filesDir>/music.db) and the live play list (<filesDir>/playlistlive.db).
#pragma once

#include "jmusic.h"

namespace jm {

// The process's music DB handle: the same on every call, never freed while the process lives.
struct MusicDb;
MusicDb* GetMusicDb();

// The live play list's files in play order; empty when there is none.
std::vector<std::string> PlayListFiles(const std::string& filesDir);

}  // namespace jm
