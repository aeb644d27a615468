// A song's tags, audio properties and pictures, read with TagLib.
#pragma once

#include "jmusic.h"

#include <atomic>

namespace jm {

struct MusicInfo {
    std::string path, title, artist, album, mime;
    int durationMs = 0, bitRate = 0, sampleRate = 0, channels = 0, bitsPerSample = 0;
    std::string embedImage;                     // the embedded picture's bytes, or ""
    std::string externImagePath;                // an image file beside the song, or ""
    std::atomic<int> refs{1};

    bool Open(const std::string& path);         // false when the file is not readable audio
    std::string Picture(bool externalFirst) const;  // the bytes of the picture to show, or ""
    MusicInfo* AddRef() { refs++; return this; }
    void Release() { if (--refs == 0) delete this; }
};

}  // namespace jm
