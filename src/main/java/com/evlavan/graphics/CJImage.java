/*
 * Declares an empty class with no fields or methods.
 */
package com.evlavan.graphics;

public class CJImage
{
}
