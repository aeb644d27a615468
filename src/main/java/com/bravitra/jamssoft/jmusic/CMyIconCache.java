package com.bravitra.jamssoft.jmusic;

public class CMyIconCache {
}
