package com.bravitra.jamssoft.jmusic;

public final class BuildConfig {
}
