/*
 * Declares an empty class in the sound package, with no members.
 */
package com.evlavan.sound;

public class COpenSLESJNI {

}
