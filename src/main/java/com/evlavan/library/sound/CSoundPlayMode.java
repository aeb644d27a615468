/*
 * Declares an empty class in the sound library package, with no members.
 */
package com.evlavan.library.sound;

public class CSoundPlayMode {
}
