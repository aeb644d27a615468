/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.bravitra.jamssoft.jmusic;

public interface IMyMainActivityUiHandler
{
}
