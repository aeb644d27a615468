/*
 * One index label with its text, row span and offsetRatio, a fraction of the index view's height.
 */
package com.bravitra.jamssoft.jmusic;

public class CMyListIndexItem {
    public String text = "";
    public int    rowCount = 0;
    public int    rowOffset = 0;
    public float offsetRatio = 0;
}
