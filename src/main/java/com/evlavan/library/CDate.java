/*
 * Declares an empty class in the library package, with no members.
 */
package com.evlavan.library;

public class CDate {
}
