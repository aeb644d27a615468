/*
 * Declares a class with no members; it holds no code.
 */
package com.evlavan.android;

@SuppressWarnings("unused")
public class CUnits
{
}
