/*
 * A ListView that can suspend drawing and text animation of its visible rows, counting suspensions
 * so that each one needs its own resume; its adapter-specific setAdapter releases the adapter it
 * replaces.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CPlayListListView extends ListView {
    int lockCount;

    public CPlayListListView(Context context) {
        super(context);
        this.lockCount = 0;
    }

    public CPlayListListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.lockCount = 0;
    }

    public CPlayListListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.lockCount = 0;
    }

    /**
     * drawEnabled on the adapter follows each call at once, but the visible rows come back only
     * when lockCount reaches 0. For example, two false calls and then one true call leave the
     * count at 1 and the rows inactive. The count is clamped at 0, so extra resumes never make it
     * negative.
     */
    final void setItemsActive(boolean active) {
        CMyPlayListAdapter adapter = (CMyPlayListAdapter)this.getAdapter();
        adapter.drawEnabled = active;
        if(active) {
            this.lockCount--;
            if(this.lockCount < 0) {
                this.lockCount = 0;
            }

            if(this.lockCount == 0) {
                for(int i = 0;i < this.getChildCount();i++) {
                    CMyPlayListAdapter.ViewHolder holder = (CMyPlayListAdapter.ViewHolder)this.getChildAt(i).getTag();
                    holder.iconView.setDrawEnabled(true);
                    holder.textView.setAnimating(true);
                }
            }
        }
        else
        {
            this.lockCount++;
            for(int i = 0;i < this.getChildCount();i++) {
                CMyPlayListAdapter.ViewHolder holder = (CMyPlayListAdapter.ViewHolder)this.getChildAt(i).getTag();
                holder.iconView.setDrawEnabled(false);
                holder.textView.setAnimating(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        Log.e("CPlayListListView", "default setAdapter called");
        super.setAdapter(adapter);
    }

    public void setAdapter(CMyPlayListAdapter adapter)
    {
        // The old adapter is read before it is replaced and released only after the new one is in
        // place; the plain ListAdapter overload above releases nothing.
        CMyPlayListAdapter prevAdapter = (CMyPlayListAdapter)this.getAdapter();
        super.setAdapter(adapter);

        if(prevAdapter != null) {
            prevAdapter.release();
        }
    }
}
