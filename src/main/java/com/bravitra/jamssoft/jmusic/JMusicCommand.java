/*
 * Empty class with no fields or methods.
 */
package com.bravitra.jamssoft.jmusic;

public class JMusicCommand
{
}
