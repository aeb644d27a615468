// The player screen's native objects, shared by visualizer.cpp and the visualizer's renderer.
#pragma once

#include "jmusic.h"

namespace jm {

// PlayerActivity.mNativePtr: what its 8 ms timer asks for.
struct PlayerScreen {
    int maxFrameRate = 125;                     // timer ticks per second
    int frameRate = 30;                         // frames rendered per second
    int forceRender = 0;                        // frames to render at once, whatever the rate
};

// MyVisualizer.mNativePtr, also CMyVisOverlay's touch handle.
struct Visualizer {
    jobject context = nullptr;                  // global ref to the view's activity (its AudioManager)
    PlayerScreen* player = nullptr;
    int mode = 0;                               // 0 album image, 1 wave mono, 2 FFT mono, 3 spectrum, 4 volume 3D
    int playStatus = 0;
    bool imageDirty = true;                     // a new song: the renderer reloads its album image
    // Touch state. op: 0 idle, 1 finger down, 2 vertical drag that sets the music volume.
    int op = 0;
    bool fingerDown = false;
    float downX = 0, downY = 0, curX = 0, curY = 0;
    int volumeWhenDown = 0;
    int downs = 0, holds = 0;                   // a hold belongs to the down of the same count
    // The renderer's surface.
    int width = 0, height = 0;
    int frames = 0;
};

}  // namespace jm
