// The player service's context: one per process.
#pragma once

#include "musicinfo.h"

namespace jm {

struct ServiceContext {
    jobject service = nullptr;                  // global ref to MyPlayerService
    SharedMem* shm = nullptr;                   // mapped <filesDir>/sharedmem
    std::string shmPath;
    std::string currentFile;                    // "" when none
    MusicInfo* current = nullptr;               // the current file's tags and pictures, or null
    std::recursive_mutex lock;
};
ServiceContext* Service();                      // the process's context, or null before nOnCreateService

}  // namespace jm
