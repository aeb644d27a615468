/*
 * Holds an empty nested permission class and declares no constants.
 */
package com.bravitra.jamssoft.jmusic;

public final class Manifest
{
    public static final class permission
    {
    }

}
