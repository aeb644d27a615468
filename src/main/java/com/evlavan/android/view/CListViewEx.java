/*
 * A ListView that adds no behavior. Its three constructors only pass their arguments to ListView,
 * so it can be created in code or inflated from XML.
 */
package com.evlavan.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

@SuppressLint("NewApi")
public class CListViewEx extends ListView {

    public CListViewEx(Context context) {
        super(context);
    }

    public CListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CListViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
