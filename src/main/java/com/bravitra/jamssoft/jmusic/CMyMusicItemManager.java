/*
 * Holds private handle and callback fields and declares an empty callback interface.
 */
package com.bravitra.jamssoft.jmusic;

public class CMyMusicItemManager {
	private long			handle = 0L;
	public interface ICallBack
	{
	}
	
	private ICallBack callBack = null;
}
