/*
 * Declares an empty public class with no members.
 */
package com.bravitra.jamssoft.jmusic;

public class CJMusicPrefConstant {
}
