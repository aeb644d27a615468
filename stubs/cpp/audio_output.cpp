// Stand-in for the audio output (OpenSL ES on a device): it plays silently in real time over the song's
// duration, pauses, seeks, and reports the song's end from its own timer thread.
#include "service.h"

#include <chrono>
#include <condition_variable>
#include <thread>

namespace jm {
namespace {

class SilentOutput : public AudioOutput {
  public:
    SilentOutput(std::function<void()> onEnd, const Equalizer* eq) : onEnd_(onEnd), eq_(eq) {
        std::thread(&SilentOutput::Run, this).detach();
    }

    void Open(const MusicInfo& song) override {
        std::lock_guard<std::mutex> l(m_);
        durationMs_ = song.durationMs;
        posMs_ = 0;
        playing_ = ended_ = false;
        cv_.notify_all();
    }

    void Play() override {
        std::lock_guard<std::mutex> l(m_);
        posMs_ = Pos();
        clockMs_ = NowMs();
        playing_ = true;
        ended_ = false;
        cv_.notify_all();
    }

    void Pause() override {
        std::lock_guard<std::mutex> l(m_);
        posMs_ = Pos();
        playing_ = false;
        cv_.notify_all();
    }

    void Stop() override {
        std::lock_guard<std::mutex> l(m_);
        posMs_ = 0;
        playing_ = false;
        cv_.notify_all();
    }

    void Seek(int ms) override {
        std::lock_guard<std::mutex> l(m_);
        posMs_ = ms < 0 ? 0 : ms > durationMs_ ? durationMs_ : ms;
        clockMs_ = NowMs();
        ended_ = false;
        cv_.notify_all();
    }

    int PositionMs() override {
        std::lock_guard<std::mutex> l(m_);
        return Pos();
    }

    bool Ended() override {
        std::lock_guard<std::mutex> l(m_);
        return ended_;
    }

    void SetOptions(const PlayerOptions& options) override {
        std::lock_guard<std::mutex> l(m_);
        options_ = options;
    }

  private:
    int Pos() const {
        int64_t pos = posMs_ + (playing_ ? NowMs() - clockMs_ : 0);
        return static_cast<int>(pos > durationMs_ ? durationMs_ : pos);
    }

    // Sleeps until the playing song reaches its end, then reports it.
    void Run() {
        std::unique_lock<std::mutex> l(m_);
        for (;;) {
            if (!playing_) {
                cv_.wait(l);
            } else if (Pos() < durationMs_) {
                cv_.wait_for(l, std::chrono::milliseconds(durationMs_ - Pos()));
            } else {
                posMs_ = durationMs_;
                playing_ = false;
                ended_ = true;
                l.unlock();
                onEnd_();
                l.lock();
            }
        }
    }

    std::function<void()> onEnd_;
    const Equalizer* eq_;                       // the UI's equalizer in shared memory: nothing to apply it to here
    PlayerOptions options_;
    std::mutex m_;
    std::condition_variable cv_;
    int durationMs_ = 0, posMs_ = 0;
    int64_t clockMs_ = 0;
    bool playing_ = false, ended_ = false;
};

}  // namespace

AudioOutput* AudioOutput::Create(std::function<void()> onEnd, const Equalizer* eq) {
    return new SilentOutput(onEnd, eq);
}

}  // namespace jm
