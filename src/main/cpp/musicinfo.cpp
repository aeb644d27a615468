// A song's tags, audio properties and pictures, read with TagLib; the CMusicInfo natives.
#include "musicinfo.h"

#include <attachedpictureframe.h>
#include <fileref.h>
#include <flacfile.h>
#include <id3v2tag.h>
#include <mp4file.h>
#include <mpegfile.h>
#include <tag.h>
#include <wavfile.h>

#include <dirent.h>
#include <strings.h>

#include <fstream>
#include <sstream>

namespace jm {

static std::string Lower(std::string s) {
    for (char& c : s)
        c = static_cast<char>(tolower(static_cast<unsigned char>(c)));
    return s;
}

static std::string Ext(const std::string& path) {
    size_t dot = path.rfind('.');
    return dot == std::string::npos || path.find('/', dot) != std::string::npos ? "" : Lower(path.substr(dot + 1));
}

static std::string ApicOf(TagLib::ID3v2::Tag* tag) {
    if (tag == nullptr)
        return "";
    const TagLib::ID3v2::FrameList& frames = tag->frameListMap()["APIC"];
    if (frames.isEmpty())
        return "";
    TagLib::ByteVector data = static_cast<TagLib::ID3v2::AttachedPictureFrame*>(frames.front())->picture();
    return std::string(data.data(), data.size());
}

// The embedded picture of the formats that carry one.
static std::string EmbeddedPicture(TagLib::File* f) {
    if (auto* mp3 = dynamic_cast<TagLib::MPEG::File*>(f))
        return ApicOf(mp3->ID3v2Tag());
    if (auto* wav = dynamic_cast<TagLib::RIFF::WAV::File*>(f))
        return ApicOf(wav->ID3v2Tag());
    if (auto* flac = dynamic_cast<TagLib::FLAC::File*>(f)) {
        if (!flac->pictureList().isEmpty()) {
            TagLib::ByteVector data = flac->pictureList().front()->data();
            return std::string(data.data(), data.size());
        }
    }
    if (auto* mp4 = dynamic_cast<TagLib::MP4::File*>(f)) {
        if (mp4->tag() != nullptr && mp4->tag()->contains("covr")) {
            TagLib::MP4::CoverArtList covers = mp4->tag()->item("covr").toCoverArtList();
            if (!covers.isEmpty())
                return std::string(covers.front().data().data(), covers.front().data().size());
        }
    }
    return "";
}

// An image file in the song's folder: a cover/folder/front image first, else any image.
static std::string FolderImage(const std::string& path) {
    size_t slash = path.rfind('/');
    std::string dir = slash == std::string::npos ? "." : path.substr(0, slash);
    DIR* d = opendir(dir.c_str());
    if (d == nullptr)
        return "";
    std::string best;
    int bestRank = 0;
    while (dirent* e = readdir(d)) {
        std::string name = e->d_name, ext = Ext(name), lower = Lower(name);
        if (ext != "jpg" && ext != "jpeg" && ext != "png")
            continue;
        int rank = lower.rfind("cover", 0) == 0 || lower.rfind("folder", 0) == 0 || lower.rfind("front", 0) == 0 ? 2 : 1;
        if (rank > bestRank || (rank == bestRank && name < best.substr(dir.size() + 1))) {
            best = dir + "/" + name;
            bestRank = rank;
        }
    }
    closedir(d);
    return best;
}

static std::string ReadFile(const std::string& path) {
    std::ifstream in(path, std::ios::binary);
    std::stringstream ss;
    ss << in.rdbuf();
    return ss.str();
}

bool MusicInfo::Open(const std::string& file) {
    path = file;
    TagLib::FileRef f(file.c_str(), true, TagLib::AudioProperties::Average);
    // TagLib opens some files that hold no audio (e.g. text named .mp3) with empty properties.
    if (f.isNull() || f.audioProperties() == nullptr || f.audioProperties()->sampleRate() <= 0
        || f.audioProperties()->channels() <= 0)
        return false;
    if (TagLib::Tag* tag = f.tag()) {
        title = tag->title().to8Bit(true);
        artist = tag->artist().to8Bit(true);
        album = tag->album().to8Bit(true);
    }
    TagLib::AudioProperties* p = f.audioProperties();
    durationMs = p->lengthInMilliseconds();
    bitRate = p->bitrate();
    sampleRate = p->sampleRate();
    channels = p->channels();
    if (auto* wav = dynamic_cast<TagLib::RIFF::WAV::Properties*>(p))
        bitsPerSample = wav->bitsPerSample();
    std::string ext = Ext(file);
    mime = ext == "mp3" ? "audio/mpeg" : ext == "m4a" || ext == "mp4" ? "audio/mp4" : ext == "ogg" ? "audio/ogg"
         : ext == "wav" ? "audio/x-wav" : ext == "flac" ? "audio/flac" : "audio/" + ext;
    embedImage = EmbeddedPicture(f.file());
    externImagePath = FolderImage(file);
    return true;
}

std::string MusicInfo::Picture(bool externalFirst) const {
    if (!externImagePath.empty() && (externalFirst || embedImage.empty()))
        return ReadFile(externImagePath);
    return embedImage;
}

}  // namespace jm

using namespace jm;

static MusicInfo* Self(JNIEnv* env, jobject self) {
    return From<MusicInfo>(env->GetLongField(self, env->GetFieldID(env->GetObjectClass(self), "mNativePtr", "J")));
}

static jbyteArray Bytes(JNIEnv* env, const std::string& b) {
    if (b.empty())
        return nullptr;
    jbyteArray a = env->NewByteArray(static_cast<jsize>(b.size()));
    env->SetByteArrayRegion(a, 0, static_cast<jsize>(b.size()), reinterpret_cast<const jbyte*>(b.data()));
    return a;
}

extern "C" {

jlong JM_EVL(sound, CMusicInfo, nConstruct)(JNIEnv*, jobject) {
    return Ptr(new MusicInfo());
}

void JM_EVL(sound, CMusicInfo, nDestruct)(JNIEnv*, jobject, jlong ptr) {
    if (ptr != 0)
        From<MusicInfo>(ptr)->Release();
}

void JM_EVL(sound, CMusicInfo, Release)(JNIEnv*, jclass, jlong ptr) {
    if (ptr != 0)
        From<MusicInfo>(ptr)->Release();
}

jboolean JM_EVL(sound, CMusicInfo, Initilaize)(JNIEnv* env, jobject self, jstring path) {
    MusicInfo* m = Self(env, self);
    if (m != nullptr)
        m->path = Str(env, path);
    return m != nullptr;
}

jboolean JM_EVL(sound, CMusicInfo, update)(JNIEnv* env, jobject self) {
    MusicInfo* m = Self(env, self);
    return m != nullptr && m->Open(m->path);
}

jstring JM_EVL(sound, CMusicInfo, getTitle)(JNIEnv* env, jobject self) {
    MusicInfo* m = Self(env, self);
    return m == nullptr ? nullptr : JStr(env, m->title);
}

jstring JM_EVL(sound, CMusicInfo, getArtist)(JNIEnv* env, jobject self) {
    MusicInfo* m = Self(env, self);
    return JStr(env, m == nullptr ? "" : m->artist);
}

jstring JM_EVL(sound, CMusicInfo, getAlbum)(JNIEnv* env, jobject self) {
    MusicInfo* m = Self(env, self);
    return JStr(env, m == nullptr ? "" : m->album);
}

jboolean JM_EVL(sound, CMusicInfo, hasEmbedImage)(JNIEnv* env, jobject self) {
    MusicInfo* m = Self(env, self);
    return m != nullptr && !m->embedImage.empty();
}

jbyteArray JM_EVL(sound, CMusicInfo, getEmbedImageContent)(JNIEnv* env, jobject self) {
    MusicInfo* m = Self(env, self);
    return m == nullptr ? nullptr : Bytes(env, m->embedImage);
}

jstring JM_EVL(sound, CMusicInfo, GetTitle)(JNIEnv* env, jclass, jlong ptr) {
    return ptr == 0 ? nullptr : JStr(env, From<MusicInfo>(ptr)->title);
}

jstring JM_EVL(sound, CMusicInfo, GetArtist)(JNIEnv* env, jclass, jlong ptr) {
    return ptr == 0 ? nullptr : JStr(env, From<MusicInfo>(ptr)->artist);
}

jstring JM_EVL(sound, CMusicInfo, GetAlbum)(JNIEnv* env, jclass, jlong ptr) {
    return ptr == 0 ? nullptr : JStr(env, From<MusicInfo>(ptr)->album);
}

}  // extern "C"
