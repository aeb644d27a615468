/*
 * A ListView that works only with a CMyMusicDbAdapter: it pushes the current filename and playing
 * flag into that adapter and repaints just the on-screen rows instead of rebuilding the list. When
 * an adapter is replaced or the view leaves the window, the outgoing adapter is released, and a
 * static counter tracks child views added minus removed across all instances.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.support.v7.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

public class CMusicDbListView extends ListViewCompat {
    private static Integer createdViewCount = 0;

    int scrollState = 0;

    
    public CMusicDbListView(Context context) {
    	super(context);
    }
    
    public CMusicDbListView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    public CMusicDbListView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    /**
     * Child index is position minus the first visible position, so positions 10 to 14 map to
     * children 0 to 4; needs a non-null CMyMusicDbAdapter.
     */
    public final void refreshVisibleItems(){
        int first= getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)getAdapter();

        for(int i=first;i<=last;++i)
        {
            View v = getChildAt(i-getFirstVisiblePosition());
            adapter.updateItemView(v);
        }
    }

    /**
     * Does nothing when no adapter is set.
     */
    final void setCurrentFilename( String filename)
    {
        CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)getAdapter();
        if(adapter !=null)
        {
            adapter.currentFilename = filename;
            refreshVisibleItems();
        }
    }

    final void setPlaying(boolean bPlaying) {
        CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)getAdapter();
        if(adapter !=null)
        {
            adapter.playing = bPlaying;
            refreshVisibleItems();
        }

    }
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }    
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();    	

        CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)getAdapter();
        if(adapter!=null) {
            setAdapter(null);
            adapter.release();
        }
    	
    }
    
    public void onViewAdded(View child) {
    	super.onViewAdded(child);

    	synchronized (createdViewCount) {
    	    ++createdViewCount;
    	    String str = "mCreatedViewCount";
    	    str+=createdViewCount;
        }
    }
    
    public void onViewRemoved(View child) {
    	super.onViewRemoved(child);

    	synchronized (createdViewCount) {
    	    --createdViewCount;
    	    String str = "mCreatedViewCount";
    	    str+=createdViewCount;
        }

    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Read before replacing, so the old adapter is released only after the list has stopped
        // using it; the cast means every adapter already set must be a CMyMusicDbAdapter.
        CMyMusicDbAdapter oldAdapter = (CMyMusicDbAdapter)getAdapter();
        super.setAdapter(adapter);

        if( oldAdapter != null ) {
            oldAdapter.release();
        }

    }

}
