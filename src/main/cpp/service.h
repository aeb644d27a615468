// The player service's context: one per process.
#pragma once

#include "musicinfo.h"

#include <functional>

namespace jm {

// The player pref keys (SettingMainActivity), read at start and on message 1003.
struct PlayerOptions {
    bool tryHwDecoder = false;
    bool volumeRescale = false;
    bool int32Player = false;
    bool floatPlayer = true;
    int sampleRateConv = 0;                     // 0..4 = Dummy, NearBy, Linear, Spline, Lanczos
};

// The audio output: OpenSL ES on a device, stubs/cpp/audio_output.cpp here. It holds one song at a
// time and calls onEnd on its own thread when the song has played to its end.
class AudioOutput {
  public:
    static AudioOutput* Create(std::function<void()> onEnd, const Equalizer* eq);
    virtual ~AudioOutput() = default;
    virtual void Open(const MusicInfo& song) = 0;   // stopped at 0
    virtual void Play() = 0;
    virtual void Pause() = 0;
    virtual void Stop() = 0;                    // paused at 0
    virtual void Seek(int ms) = 0;              // within the song
    virtual int PositionMs() = 0;
    virtual bool Ended() = 0;                   // played to the end since the last Open, Play or Seek
    virtual void SetOptions(const PlayerOptions& options) = 0;
};

struct ServiceContext {
    jobject service = nullptr;                  // global ref to MyPlayerService
    SharedMem* shm = nullptr;                   // mapped <filesDir>/sharedmem
    std::string filesDir;                       // the app's files folder: play list, album-art cache
    std::string shmPath;
    std::string currentFile;                    // "" when none
    MusicInfo* current = nullptr;               // the current file's tags and pictures, or null
    int listIndex = -1;                         // the current file's place in the live play list, or -1
    int status = 1;                             // 1 stopped, 2 paused, 3 playing
    int reason = 0;                             // of the last status change (CJukeBox)
    int artSerial = 0;                          // album-art cache files of song n: 3n+1 icon, 3n+2 gray, 3n+3 opti
    PlayerOptions options;
    AudioOutput* output = nullptr;
    std::recursive_mutex lock;
};
ServiceContext* Service();                      // the process's context, or null before nOnCreateService

}  // namespace jm
