/*
 * Declares an empty public class with no members.
 */
package com.evlavan.sound;

public class SoundDefinitions {
}
