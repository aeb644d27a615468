/*
 * Hosts the play list screen and keeps its list in step with the player service. Each resume adds
 * a new CPlayListFragment into R.id.playlist_frag, and each pause removes it, so the fragment
 * exists only while the activity is in the foreground. Service responses arrive through
 * onHandleMessage. They write the new play status, or the new current file path, into the list
 * adapter and then redraw the visible rows. The activity registers with the application in
 * onCreate and unregisters in onDestroy.
 */
package com.bravitra.jamssoft.jmusic;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;

public class PlayListActivity extends AppCompatActivity implements AbsListView.OnScrollListener,
		IPlayerServiceResponsor {

	MyApplication application;
	boolean isLoaded = false;
	/**
	 * Holds the fragment added in onResume and is cleared in onPause, so it is null whenever the
	 * activity is not resumed.
	 */
	private CPlayListFragment playListFragment = null;
	
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		application = (MyApplication) getApplicationContext();
		setContentView(R.layout.activity_playlist);
        getSupportActionBar().setTitle("Play List");
		// Paired with removeActivity in onDestroy, so the application lists this activity only
		// between creation and destruction.
		application.addActivity(this);		

    }
    
	public void onDestroy() {
		application.removeActivity(this);
		super.onDestroy();
	}
    
	@Override
	public void onHandleMessage(int what, int arg1, int arg2) {
		switch (what) {
		case MyPlayerService.RESPONSE_PLAY_STATUS_CHANGED:
			CPlayListFragment instance = playListFragment;
			// Without a fragment or its list view (paused, or just resumed) the message is dropped:
			// the fragment built on resume reads the current status itself.
			if(instance == null || instance.listView == null)
				return;
			CMyPlayListAdapter ad = (CMyPlayListAdapter) instance.listView.getAdapter();
			if(ad == null)
				return;
			// arg1 carries the new status, and the adapter reads it when refreshVisibleItems
			// redraws the rows on screen.
			ad.playStatus = arg1;
			instance.refreshVisibleItems();
			break;
		case MyPlayerService.RESPONSE_PLAY_FILE_CHANGED:
			instance = playListFragment;
			if(instance == null || instance.listView == null)
				return;
			// The path comes from the application rather than from the message arguments, which
			// this case does not read.
			String path = application.cmdGetCurrentContentPath();
			ad = (CMyPlayListAdapter) instance.listView.getAdapter();
			if(ad == null)
				return;
			
			ad.currentFileName = path;
			instance.refreshVisibleItems();
			break;
		}
	}

        @Override
        protected void onPause() {
            if (null != playListFragment) {
                FragmentManager fmgr = getSupportFragmentManager();
                fmgr.beginTransaction();
                FragmentTransaction ftran = fmgr.beginTransaction();

                ftran.remove(playListFragment);
                ftran.commit();
                // Clearing the field makes onHandleMessage drop any responses that arrive while
                // the activity is paused.
                playListFragment = null;
            }

            super.onPause();
        }

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new fragment with an empty arguments bundle is built on every resume, matching the
		// removal in onPause.
		CPlayListFragment f = new CPlayListFragment(); 
		playListFragment = f;
		
		Bundle saveInstanceStat = new Bundle();
		
		FragmentManager fmgr = getSupportFragmentManager();
		f.setArguments(saveInstanceStat);
		fmgr.beginTransaction();
		FragmentTransaction ftran = fmgr.beginTransaction();
		
		ftran.add(R.id.playlist_frag, f, null);
		ftran.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
