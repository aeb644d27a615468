// MyApplication's equalizer on the UI context: presets, preamp, ten bands, stereo enhancer and balance. They are
// kept in pref.db and every change is copied into the shared memory, where the player reads it.
#include "jmusic.h"

#include <cstring>

namespace jm {

// The presets' gains in dB for the bands at 31.2 Hz .. 16 kHz. CUSTOM keeps the gains it finds.
struct Preset {
    const char* name;
    float gain[10];
};
static const Preset kPresets[] = {
    {"CUSTOM", {}},
    {"FLAT", {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
    {"NORMAL", {3, 2, 1, 0, 0, 0, 0, 1, 2, 3}},
    {"CLASSIC", {0, 0, 0, 0, 0, 0, -4.5f, -4.5f, -4.5f, -6}},
    {"METAL", {5, 4, 3, 1, -1, -1, 1, 3, 4, 5}},
    {"POP", {-1, 1, 3, 4, 4, 3, 1, -1, -1, -2}},
};
static const int kPresetCount = sizeof(kPresets) / sizeof(kPresets[0]);

// pref.db keys; the preset is stored as its index in kPresets.
static const char kEnabled[] = "eq_enabled", kPreset[] = "eq_preset", kPreamp[] = "eq_preamp",
                  kStereo[] = "eq_stereo_enhancer", kBalance[] = "eq_lr_balance";

static std::string BandKey(int band) {
    return "eq_band" + std::to_string(band) + "_gain";
}

static int PresetIndex(const std::string& name) {
    for (int i = 0; i < kPresetCount; i++)
        if (name == kPresets[i].name)
            return i;
    return -1;
}

static void SetPresetName(Equalizer& eq, int index) {
    strncpy(eq.preset, kPresets[index].name, sizeof(eq.preset) - 1);
}

void LoadEqualizer(UiContext* ui) {
    PrefDb* pref = Common().pref;
    if (pref == nullptr)
        return;
    Equalizer& eq = ui->eq;
    eq.enabled = pref->LoadInt(kEnabled, eq.enabled);
    int preset = pref->LoadInt(kPreset, PresetIndex(eq.preset));
    if (preset >= 0 && preset < kPresetCount)
        SetPresetName(eq, preset);
    eq.preamp = pref->LoadFloat(kPreamp, eq.preamp);
    for (int i = 0; i < 10; i++)
        eq.gain[i] = pref->LoadFloat(BandKey(i), eq.gain[i]);
    eq.stereo = pref->LoadFloat(kStereo, eq.stereo);
    eq.balance = pref->LoadFloat(kBalance, eq.balance);
}

void PublishEqualizer(UiContext* ui) {
    if (ui->shm != nullptr)
        ui->shm->eq = ui->eq;
}

static bool SaveEqualizer(const Equalizer& eq) {
    PrefDb* pref = Common().pref;
    if (pref == nullptr)
        return false;
    bool ok = pref->SaveInt(kEnabled, eq.enabled) && pref->SaveInt(kPreset, PresetIndex(eq.preset)) &&
              pref->SaveFloat(kPreamp, eq.preamp) && pref->SaveFloat(kStereo, eq.stereo) &&
              pref->SaveFloat(kBalance, eq.balance);
    for (int i = 0; ok && i < 10; i++)
        ok = pref->SaveFloat(BandKey(i), eq.gain[i]);
    return ok;
}

}  // namespace jm

using namespace jm;

extern "C" {

jboolean JM_FN(MyApplication, nIsEqualizerEnabled)(JNIEnv*, jclass, jlong ui) {
    return ui != 0 && From<UiContext>(ui)->eq.enabled != 0;
}

void JM_FN(MyApplication, nEnableEqualizer)(JNIEnv*, jclass, jlong ui, jboolean enable) {
    if (ui == 0)
        return;
    From<UiContext>(ui)->eq.enabled = enable ? 1 : 0;
    PublishEqualizer(From<UiContext>(ui));
}

jstring JM_FN(MyApplication, nGetEqualizerPresetName)(JNIEnv* env, jclass, jlong ui) {
    return JStr(env, ui == 0 ? "" : From<UiContext>(ui)->eq.preset);
}

// A named preset sets all ten gains; CUSTOM keeps them. An unknown name changes nothing.
jboolean JM_FN(MyApplication, nSetEqualizerPreset)(JNIEnv* env, jclass, jlong ui, jstring name) {
    int index = PresetIndex(Str(env, name));
    if (ui == 0 || index < 0)
        return false;
    Equalizer& eq = From<UiContext>(ui)->eq;
    SetPresetName(eq, index);
    if (index != 0)
        memcpy(eq.gain, kPresets[index].gain, sizeof(eq.gain));
    PublishEqualizer(From<UiContext>(ui));
    return true;
}

jfloat JM_FN(MyApplication, nGetEqualizerPreampGain)(JNIEnv*, jclass, jlong ui) {
    return ui == 0 ? 0 : From<UiContext>(ui)->eq.preamp;
}

void JM_FN(MyApplication, nSetEqualizerPreampGain)(JNIEnv*, jclass, jlong ui, jfloat db) {
    if (ui == 0)
        return;
    From<UiContext>(ui)->eq.preamp = db;
    PublishEqualizer(From<UiContext>(ui));
}

jfloat JM_FN(MyApplication, nGetEqualizerBandGain)(JNIEnv*, jclass, jlong ui, jint band) {
    return ui == 0 || band < 0 || band >= 10 ? 0 : From<UiContext>(ui)->eq.gain[band];
}

void JM_FN(MyApplication, nSetEqualizerBandInfo)(JNIEnv*, jclass, jlong ui, jint band, jint, jfloat hz, jfloat bw,
                                                 jfloat db) {
    if (ui == 0 || band < 0 || band >= 10)
        return;
    Equalizer& eq = From<UiContext>(ui)->eq;
    eq.hz[band] = hz;
    eq.bw[band] = bw;
    eq.gain[band] = db;
    PublishEqualizer(From<UiContext>(ui));
}

jfloat JM_FN(MyApplication, nGetEqualizerStereoEnhancerFactor)(JNIEnv*, jclass, jlong ui) {
    return ui == 0 ? 0 : From<UiContext>(ui)->eq.stereo;
}

void JM_FN(MyApplication, nSetEqualizerStereoEnhancerFactor)(JNIEnv*, jclass, jlong ui, jfloat factor) {
    if (ui == 0)
        return;
    From<UiContext>(ui)->eq.stereo = factor;
    PublishEqualizer(From<UiContext>(ui));
}

jfloat JM_FN(MyApplication, nGetLeftRightBalanceValue)(JNIEnv*, jclass, jlong ui) {
    return ui == 0 ? 0 : From<UiContext>(ui)->eq.balance;
}

void JM_FN(MyApplication, nSetLeftRightBalanceValue)(JNIEnv*, jclass, jlong ui, jfloat balance) {
    if (ui == 0)
        return;
    From<UiContext>(ui)->eq.balance = balance;
    PublishEqualizer(From<UiContext>(ui));
}

jboolean JM_FN(MyApplication, nSaveEqualizerToPref)(JNIEnv*, jclass, jlong ui) {
    return ui != 0 && SaveEqualizer(From<UiContext>(ui)->eq);
}

}  // extern "C"
