/*
 * Holds a linked list of item objects, created empty by the constructor.
 */
package com.evlavan.android;

import java.util.LinkedList;

public class CBitmapCleanManager {

	public CBitmapCleanManager()
	{
		items = new LinkedList<CBitmapCleanManagerItem>();
	}

	public class CBitmapCleanManagerItem {
	}
	private LinkedList<CBitmapCleanManagerItem> items = null;
}
