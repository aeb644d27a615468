/*
 * Runs the main music-library screen. It inflates the layout, wires the toolbar, navigation
 * drawer, transport buttons and a song list backed by a native music database, and sends user
 * actions to the application object's playback commands. onCreate gets a native context pointer
 * from nOnCreate. Every later list rebuild asks nGetMusicInfoDb for the database handle behind
 * that pointer, and nOnDestroy ends its life. Player callbacks arrive through onHandleMessage,
 * which refreshes the play button, song texts, artwork and list. Scroll callbacks suspend and
 * resume drawing of rows and header text, while touch, back and lifecycle events control a banner
 * and an interstitial ad.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evlavan.android.CAndroidAssets;
import com.evlavan.android.CJAndroid;
import com.evlavan.android.CWebViewActivity;
import com.evlavan.android.JAndroid;
import com.evlavan.android.view.CFakeBlurView;
import com.evlavan.android.view.CTransitionImageView;
import com.evlavan.collections.CHashMapStringString;
import com.evlavan.collections.CPlayListManagerJNI;
import com.evlavan.db.CSqlite3ResultSetJNI;
import com.evlavan.ext.CMusicInfoDbJNI;
import com.evlavan.graphics.CRefBitmap;
import com.evlavan.sound.CMusicInfo;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Plays four roles: it handles drawer item clicks, list scroll events and adapter UI callbacks (it
 * is passed as uiHandler), and it receives playback messages through its onHandleMessage override.
 */
public class MainActivity extends AppCompatActivity 
	implements NavigationView.OnNavigationItemSelectedListener,
        AbsListView.OnScrollListener,
        IMyMainActivityUiHandler,
        IPlayerServiceResponsor {
	/**
	 * Set in onCreate from getApplication. Every playback query and command here goes through it:
	 * current content path, play status, play, previous and next.
	 */
	MyApplication app = null;

	//////////////////////////////////////////////////////////
	// ACTIVITY STATE 
	//////////////////////////////////////////////////////////
    CMyMainMusicTextView musicTextView = null;
    /**
     * Album icon in the header. It is assigned near the end of onCreate, after its default image
     * and click listener were set through a local of the same name.
     */
    CTransitionImageView iconView = null;
    /**
     * Background view. loadBackgroundImage fills it with the cached "opti" image, and onCreate
     * first gives it the default asset image.
     */
    CFakeBlurView blurView = null;
    ActionBar actionBar = null;
    /**
     * Kept so the up/home menu action can turn the drawer indicator back on.
     */
    ActionBarDrawerToggle drawerToggle;
    /**
     * Created in onCreateOptionsMenu. Its text is copied into searchQuery on every change or
     * submit.
     */
    SearchView searchView = null;
    /**
     * Banner wrapper built in onCreate. onBackPressed, dispatchTouchEvent, onConfigurationChanged
     * and the lifecycle methods all dereference it, so it must exist before any of them run.
     */
    CMyMainBannerView bannerView = null;		
    /**
     * Each loadInterstitialAd call replaces it with a fresh instance. onBackPressed shows it only
     * once it reports loaded.
     */
    private InterstitialAd interstitialAd;

    /**
     * Handle returned by nOnCreate and passed to every native lifecycle call and nGetMusicInfoDb.
     * It is zero before onCreate and is reset to zero in onDestroy after nOnDestroy.
     */
    long nativePtr = 0;

	/**
	 * loadInterstitialAd checks this flag, together with isFinishing, before starting a new ad
	 * load.
	 */
	boolean destroyed = false;		// set once the activity has been destroyed
	
	//////////////////////////////////////////////////////
	// JNI ROUTINES
	//////////////////////////////////////////////////////
	protected native long nOnCreate ( long _p );
	protected native void nOnDestroy ( long _p );
	protected native void nOnResume ( long _p );
	protected native void nOnPause ( long _p );
	/**
	 * Returns the native music database handle for the activity pointer. reloadMusicList logs a
	 * zero return but still builds its adapter with that value.
	 */
	protected native long nGetMusicInfoDb ( long _p );
	
	///////////////////////////////////////////////////////
	// UI ROUTINES
	///////////////////////////////////////////////////////
	ViewGroup allItemButtonsPane = null;
	/**
	 * Two button panes swapped by selection mode. At any time one is VISIBLE and the other
	 * INVISIBLE: the normal pane at start and after ending selection, the selection pane after a
	 * long click or the enable-select button.
	 */
	ViewGroup selectButtonsPane = null;
	
	/**
	 * Shows the pause icon only for status 3, the playing status named in the inline note. Every
	 * other status value shows the play icon. Called from onResume and on each play-status
	 * message.
	 */
	private void updatePlayButtonIcon ( int status ) {
		int resId = R.drawable.icon_play;
		if ( status==3 /*PLAY_STATUS_PLAYING*/ ) {
			resId = R.drawable.icon_pause;
		}
		ImageButton ib = (ImageButton) findViewById( R.id.play_button );		// TODO : cache without findViewById
		ib.setImageResource( resId );
	}
	
	/**
	 * Fills the header texts from the tags of the current content path. With a null or empty path
	 * the fixed placeholder title, artist and album stay. Otherwise a temporary CMusicInfo is
	 * initialised with the path, updated, read for its three tags and destroyed.
	 */
	private void updateSongInfo () {
		String filename = app.cmdGetCurrentContentPath();
		String title = "JMusic Player";
		String ar = "2.0";
		String al = "Sample Studio";				// not playing song should show this.
		if ( filename != null && filename.length()>0 ) {
			CMusicInfo musicInfo = new CMusicInfo();
			musicInfo.Initilaize( filename );
			musicInfo.update();
			title = musicInfo.getTitle ();
			ar = musicInfo.getArtist ();
			al = musicInfo.getAlbum ();
			musicInfo.Destroy ();

			// Only artist and album get the "<unknown>" fallback. An empty title is shown as it
			// is.
			if ( ar.length ()==0 ) {
				ar = "<unknown>";
			}
			if ( al.isEmpty () ) {
				al = "<unknown>";
			}
		}

		/////////////////////////////////
		musicTextView.setSongTitle ( title );
		musicTextView.setSongArtist ( ar );
		musicTextView.setSongAlbum ( al );
		// Redraws the custom text view so it picks up all three new strings at once.
		musicTextView.invalidate ();
	}
	
	/**
	 * Loads the cached "icon" image of the current song into the header icon, asking for 50 dp
	 * square; at density 2.0 that is 100 by 100 pixels. The result is false only when the path
	 * lookup fails or something throws. A null bitmap still returns true and leaves the previous
	 * icon shown.
	 */
	private boolean loadAlbumIcon() {
    	boolean isSucced = false;

        MyApplication myApp = (MyApplication)getApplication();
        Resources res = MainActivity.this.getResources();
        float density = res.getDisplayMetrics().density;
        
        try {
        	// load icon file 
        	
	        String fullpath = myApp.getCachedAlbumImageFilePath( "icon" );
	        if ( fullpath == null || fullpath.length()==0 ) {
				throw new Exception("load icon file failure");
			}

			int reqWidth	= (int) (50 * density);
			int reqHeight	= (int) (50 * density) ;
			// The reference-counted bitmap is released right after the view receives it, the same
			// order onCreate uses for the default icon.
			CRefBitmap bitmap = CRefBitmap.loadFromFile(fullpath, reqWidth, reqHeight);
			if ( bitmap!=null) {
				iconView.setImageBitmap( bitmap );
				bitmap.release();
			}

			isSucced = true;
        } catch ( Exception e ) {
        	// Failures, a missing cached file included, are only logged. Both callers, onResume
        	// and probeAudioTracks, ignore the returned flag.
        	Log.e( "MainActivity", e.getMessage() );
        }
        return isSucced;
    }

    /**
     * Decodes the cached background image of the current song into the blur view.
     */
    protected final boolean loadBackgroundImage () {
        // Unlike loadAlbumIcon, this decodes the full-size image and treats a null decode as
        // failure, so true means blurView really received a new bitmap. onConfigurationChanged
        // also reruns it 500 ms after a configuration change.
        boolean isSucced = false;
        MyApplication myApp = (MyApplication)getApplication();

        try {
            String fullpath = myApp.getCachedAlbumImageFilePath( "opti" );
            if ( fullpath == null || fullpath.isEmpty() ) {
                throw new Exception("load opti. image failure");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps alpha and full colour at four bytes per pixel, so a 1000 by 1000
            // image takes about 4,000,000 bytes.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile( fullpath, options );
            if ( bitmap == null ) {
                throw new Exception("decode image failure");
            }
            blurView.setImageBitmap( bitmap );

            isSucced = true;
        } catch ( Exception e ) {
            Log.e( "MainActivity", e.getMessage() );
        }
        return isSucced;
    }

    /**
     * Refreshes the song views and logs the audio track formats of the current file.
     */
    private void probeAudioTracks () {
        // location info
        String filename = app.cmdGetCurrentContentPath();
        // These refresh steps run before the probe, so the header, artwork and list marker show
        // the new song even when the extractor later throws.
        updateSongInfo();
		loadAlbumIcon();
        loadBackgroundImage();

        // reload list
        musicListView.setCurrentFilename (filename);

        // probe
        if ( Build.VERSION.SDK_INT >= 16 ) {
            // MediaExtractor and the MediaCodec calls used here need API level 16, so older
            // devices only get the view refresh and skip the probe.
            MediaExtractor media = new MediaExtractor ();

            // Any exception inside, such as an unreadable path or a missing format key, ends the
            // whole probe and is logged. The finally block releases the extractor in every case.
            try {
                // format 정보 얻기.
                media.setDataSource( filename );
                // Tracks are visited in index order, and the mime type of every track is logged,
                // whether or not it is audio.
                int t = media.getTrackCount ();
                for ( int i=0; i<t; ++i ) {
                    MediaFormat format = media.getTrackFormat( i );
                    String mime = format.getString( MediaFormat.KEY_MIME );
                    Log.e( "MainActivity", mime );

                    // Only these mime types go on to the decoder check. Any other track, for
                    // example AAC or FLAC audio or video, is only logged.
                    if ( mime.equals( MediaFormat.MIMETYPE_AUDIO_MPEG )             // audio/mpeg
                            || mime.equals( MediaFormat.MIMETYPE_AUDIO_RAW )        // audio/raw
                            || mime.equals( MediaFormat.MIMETYPE_AUDIO_VORBIS )     // audio/vorbis
                            || mime.equals( MediaFormat.MIMETYPE_AUDIO_OPUS )       // audio/opus
                            || mime.equals( "audio/raw" ) ) {
                        // A decoder is created and configured only to check that the platform
                        // accepts this format, then released at once. A throw here stops the loop
                        // for all later tracks.
                        MediaCodec decoder = MediaCodec.createDecoderByType ( mime );
                        decoder.configure ( format, null, null, 0 );
                        decoder.release ();

                        Log.e( "MainActivity", "sample-rate" + format.getInteger ( "sample-rate" ) );
                        Log.e( "MainActivity", "KEY_CHANNEL_COUNT=" + format.getInteger ( "channel-count" ) );
                        Log.e( "MainActivity", "KEY_CHANNEL_MASK=" + format.getInteger ( "channel-mask" ) );
                        Log.e( "MainActivity", "KEY_PCM_ENCODING=" + format.getInteger ( "bit-per-sample" ) );
                        Log.e( "MainActivity", "KEY_CHANNEL_COUNT=" + format.getInteger ( "channel-count" ) );

                        Log.e( "MainActivity", "KEY_CHANNEL_COUNT=" + format.getInteger ( "channel-count" ) );
                        // Selecting the track lets readSampleData return data from it. Tracks
                        // selected in earlier iterations stay selected, since none is unselected.
                        media.selectTrack ( i );

                        // read a single sample of the selected track
                        ByteBuffer inputBuffer = ByteBuffer.allocate ( 8192 );
                        // readSampleData returns the sample size in bytes, or -1 once no sample is
                        // left, and in that case the advance is skipped.
                        int sample = media.readSampleData( inputBuffer, 0 );
                        if ( sample >= 0 ) {
                            media.getSampleTrackIndex();
                            media.getSampleTime ();
                            media.advance();
                        }
                    }
                }
            } catch ( Exception e ) {
                Log.e( "MainActivity", e.getMessage() );
            } finally {
                media.release ();
            }
        }
    }

    /**
     * Sets the prev, next and play buttons to 25 dp square, times 1.5 when the use_large_icon
     * preference is true, which is also its default. That gives 37.5 dp, or 75 pixels at density
     * 2.0 after the int cast. Only layout params are edited in place, so an already laid-out pane
     * needs requestLayout afterwards; onHandleMessage does this, while onCreate calls it before
     * the first layout.
     */
    private void resizeControlButtons(){
    	float scale = 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MyApplication myApp = (MyApplication)getApplication();
        boolean use_large_icon = myApp.getPrefDb().getBoolean ( "use_large_icon", true );       // default use large icon
        if ( use_large_icon ) {
            scale = 1.5f;
        }

        ImageButton b = (ImageButton)findViewById( R.id.prev_button );
        b.getLayoutParams ().width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25 * scale, metrics );
        b.getLayoutParams ().height = (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 25 * scale, metrics );

        b = (ImageButton)findViewById ( R.id.next_button );
        b.getLayoutParams ().width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25 * scale, metrics );
        b.getLayoutParams ().height = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25 * scale, metrics );

        b = (ImageButton)findViewById ( R.id.play_button );
        b.getLayoutParams ().width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25 * scale, metrics );
        b.getLayoutParams ().height = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25 * scale, metrics );
    }


    private void reloadMusicList () {
		// Rebuilds the adapter for the "/song" filter from the native database, carrying the
		// current path and play state. Called from onResume when needsReload is set and after a
		// media rescan message. Any artist or album drill-down is replaced by the full song list.
		if ( nGetMusicInfoDb ( nativePtr )==0 ) {
			Log.e( "MainActivity", "updatePhyics list lMusicInfoPtr is null" );
		}
		ListView lv = (ListView) findViewById ( R.id.list_music );
		CMyMusicDbAdapter.ADAPTER_PARAM adapterParam = new CMyMusicDbAdapter.ADAPTER_PARAM();
		adapterParam.context = MainActivity.this;
		adapterParam.musicDbHandle = nGetMusicInfoDb( nativePtr );
		adapterParam.filter = "/song";
        adapterParam.uiHandler = MainActivity.this;
        adapterParam.currentFilename = app.cmdGetCurrentContentPath ();
		CMyMusicDbAdapter adapter = new CMyMusicDbAdapter ( adapterParam );
		adapter.currentFilename = app.cmdGetCurrentContentPath ();
		adapter.playing = ( app.cmdGetPlayStatus ()==3 );
		// The old adapter is taken before the swap and released only after the new one is set, so
		// the list never holds a released adapter. The cast expects the list to hold this adapter
		// type or null.
		CMyMusicDbAdapter oldAdapter = (CMyMusicDbAdapter) lv.getAdapter();
		lv.setAdapter ( adapter );
		if ( oldAdapter != null ) {
			oldAdapter.release ();
		}
	}

	/**
	 * Builds a new interstitial with the unit id for the running API level, using a separate id
	 * below API 14, and starts loading it. Nothing happens once the activity is finishing or
	 * marked destroyed. onCreate calls it, and ClosingAdListener calls it again after an internal
	 * error.
	 */
	public final void loadInterstitialAd () {
		if ( !isFinishing() && !destroyed ) {
			String adUnitId = Build.VERSION.SDK_INT < 14 ? getResources().getString( R.string.interstitial_ad_unit_id_gb )
					: getResources().getString( R.string.interstitial_ad_unit_id );
			interstitialAd = new InterstitialAd( this );
			interstitialAd.setAdUnitId( adUnitId );
			// The listener only logs failures and schedules retries. onBackPressed later checks
			// the load through isLoaded.
			interstitialAd.setAdListener( new ClosingAdListener() );
			interstitialAd.loadAd( MyApplication.GetNewAdmobBuilder ().build () );
		}
	}

	///////////////////////////////////////////////////////
	// override activity behavior.
	///////////////////////////////////////////////////////

    private class ClosingAdListener extends AdListener {
        private final String logTag = "ClosingAdListener";

        @Override
        public final void onAdClosed() {
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            String reason = "<unknown>";
            // Error codes outside the four listed keep the "<unknown>" label.
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    reason = "ERROR_CODE_INTERNAL_ERROR key is not set..wait few hours or not support device";
                    // Each internal error schedules another attempt, so repeated failures retry
                    // every 10 seconds. The guard inside loadInterstitialAd stops new loads once
                    // the activity is finishing or destroyed.
                    if ( Build.VERSION.SDK_INT >= 14 ) {
                        // retry loading the interstitial later
                        new Handler ().postDelayed ( new Runnable () {
                            @Override
                            public void run () {
                                try {
                                    if( MainActivity.this != null ) {
                                        loadInterstitialAd ();
                                    }
                                } catch ( Exception e ) {
                                }
                            }
                        }, 10 * 1000 );
                    }
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    reason = "ERROR_CODE_INVALID_REQUEST";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    reason = "ERROR_CODE_NETWORK_ERROR";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    reason = "ERROR_CODE_NO_FILL";
                    break;
            }

            // Logged once per failure, after any retry has been scheduled.
            CJAndroid.LOGE( logTag, "onAdFailedToLoad() error[%s]", reason );
        }

        @Override
        public final void onAdLeftApplication() {
        }

        @Override
        public final void onAdLoaded() {
        }

        @Override
        public final void onAdOpened() {
        }
    }

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Builds the screen in a fixed order: layout and toolbar, drawer, list and button
		// listeners, default artwork, native context, button sizes, ads and banner, and finally
		// registration with the application. No list adapter is made here. needsReload is set
		// below so that the first onResume builds it after nOnCreate has produced nativePtr.
		destroyed = false;
	    Resources res = getResources();
	    DisplayMetrics metrics = res.getDisplayMetrics();
	    super.onCreate( savedInstanceState );
	    app = (MyApplication) getApplication ();

	    // setContentView must run before every findViewById below, and the layout must contain all
	    // the ids looked up here.
	    setContentView ( R.layout.activity_main );
	    Toolbar toolbar = (Toolbar) findViewById ( R.id.toolbar );
	    setSupportActionBar ( toolbar );

	    FloatingActionButton fab = (FloatingActionButton) findViewById ( R.id.fab );
	    fab.setOnClickListener ( new View.OnClickListener () {
	        @Override
	        public void onClick ( View _v ) {
	            Snackbar.make ( _v, "Replace with your own action", Snackbar.LENGTH_LONG )
	                    .setAction ( "Action", null ).show ();
	        }
	    } );

	    DrawerLayout drawer = (DrawerLayout) findViewById ( R.id.drawer_layout );
	    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle (
	            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close );
	    drawer.setDrawerListener ( toggle );
	    // syncState matches the drawer indicator to whether the drawer is currently open or
	    // closed.
	    toggle.syncState ();

	    NavigationView navigationView = (NavigationView) findViewById ( R.id.nav_view );
	    // Drawer item clicks go to onNavigationItemSelected on this activity.
	    navigationView.setNavigationItemSelectedListener ( this );

	    actionBar = getSupportActionBar ();
        drawerToggle = toggle;

        // --------------------------------
        // select controls
        selectButtonsPane= (ViewGroup)findViewById( R.id.select_mode_buttons_pane );		// get by id
        allItemButtonsPane= (ViewGroup)findViewById( R.id.allitem_mode_buttons_pane );	// get by id
        selectButtonsPane.setVisibility( View.INVISIBLE );		// hidden, but keeps its place in the layout
        allItemButtonsPane.setVisibility( View.VISIBLE );
        // --------------------------------

	    // find views
	    ImageButton priv = (ImageButton) findViewById ( R.id.prev_button );
	    ImageButton play = (ImageButton) findViewById ( R.id.play_button );
	    ImageButton next = (ImageButton) findViewById ( R.id.next_button );
	    // The custom list view sends its scroll events to this activity, and musicListView keeps
	    // it for the later handlers.
	    CMusicDbListView listView = (CMusicDbListView) findViewById ( R.id.list_music );
	    listView.setOnScrollListener( this );
	    musicListView = listView;
	    CMyMainMusicTextView textView = (CMyMainMusicTextView)findViewById( R.id.iv_music_texts);
	    CTransitionImageView iconView = (CTransitionImageView)findViewById( R.id.iv_music_icon );
	    CFakeBlurView blurView = (CFakeBlurView)findViewById ( R.id.iv_bkblur );

	    listView.setScrollingCacheEnabled( false );
	    // Item click: in selection mode it toggles the row's selection and redraws only that row
	    // if it is on screen. Otherwise it drills into an artist or album, or plays the tapped
	    // song. The type checks throw into the catch below, so a wrong adapter or item is logged
	    // instead of crashing the screen.
	    listView.setOnItemClickListener( new AdapterView.OnItemClickListener () {
	        @Override
	        public void onItemClick ( AdapterView<?> parent, final View view, int position, long id ) {
	            CMusicDbListView listView = (CMusicDbListView)parent;
	            try {
	                Object object = parent.getAdapter ();
	                if ( object == null )
	                    throw new Exception ( "getAdapter returns null" );
	                if ( !(object instanceof CMyMusicDbAdapter) )
	                    throw new Exception ( "getAdapter failure return value is not instance of CMyCachedMusicDbAdapter" );

	                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter) object;
	                object = adapter.getItem ( position );
	                if ( !(object instanceof CHashMapStringString) )
	                    throw new Exception ( "getItem failure return value is not instance of CHashMapStringString" );

	                CHashMapStringString mi = (CHashMapStringString) object;
                    if ( adapter.selectionMode ) {
                        adapter.toggleSelection ( position );

                        // item icon CHANGE
                        if ( position < listView.getFirstVisiblePosition () || position > listView.getLastVisiblePosition () ) {
                            // not in the visible range, nothing to do
                        } else {
                            View v = listView.getChildAt ( position - listView.getFirstVisiblePosition () );
                            CMyMusicDbAdapter visibleAdapter = (CMyMusicDbAdapter) listView.getAdapter ();
                            visibleAdapter.updateItemView ( v );
                        }
                    } else {
                        // The filter decides what a click means. "/artist" becomes
                        // "/artist/<name>" and "/album" becomes "/album/<name>". Any other filter,
                        // including a drilled-down one, plays the file.
                        String filter = adapter.filter;

                        MyApplication me = (MyApplication) MainActivity.this.getApplication ();
                        // Playback needs the bound player service. Without it the click is logged
                        // and nothing else happens.
                        if ( me.mIPlayerService==null) {
                            throw new Exception ( "mIPlayerService is null" );
                        }

                        ///////////////////////////////////////////////////////
                        // if we has '/artist' and '/album' filter, then prevent to play and open directory
                        ///////////////////////////////////////////////////////
                        if ( filter.equals( "/artist" ) ) {
                            adapter.setFilter ( filter + "/" + mi.get ( "artist" ) );
                        } else if ( filter.equals( "/album" ) ) {
                            adapter.setFilter ( filter + "/" + mi.get ( "album" ) );
                        } else {
                            me.cmdPlayContent ( mi.get ( "filename" ), 1 );
                        }
                    }
	            } catch ( RemoteException e ) {
	                Log.e( "MainActivity", e.getMessage() );
	                e.printStackTrace ();
	            } catch ( Exception e ) {
	                Log.e( "MainActivity", e.getMessage() );
	            }
	        }
	    } );

        // The first long press enters selection mode and swaps the button panes, and every long
        // press adds the pressed row. Returning true consumes the event, so no item click follows
        // it.
        listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener () {

            @Override
            public boolean onItemLongClick ( AdapterView<?> parent, View view, int position, long id ) {
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)parent.getAdapter ();
                if ( adapter.selectionMode==false ) {
                    adapter.setSelectionMode ( true );
                    selectButtonsPane.setVisibility( View.VISIBLE );
                    allItemButtonsPane.setVisibility( View.INVISIBLE );
                }

                adapter.addSelection ( position );
                musicListView.refreshVisibleItems ();
                return true;
            }
        } );

	    // The transport buttons only forward to application commands. The play icon changes only
	    // through updatePlayButtonIcon, from onResume or a play-status message.
	    priv.setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick ( View view ) {
	            app.cmdPlayPrevByUser ();
	        }
	    } );

	    play.setOnClickListener( new View.OnClickListener () {
	        @Override
	        public void onClick ( View view ) {
	            app.cmdPlayButtonClicked ();
	        }
	    } );

	    next.setOnClickListener( new View.OnClickListener () {
	        @Override
	        public void onClick ( View view ) {
	            app.cmdPlayNextByUser ();
	        }
	    } );

	    // set default values
	    Bitmap defBitmap = CJAndroid.LoadBitmapFromAsset ( this.getAssets (), "defimage/defmusic01.png", (int)(50 * metrics.density) );
	    // The default asset image, decoded at 50 dp, fills the background and the icon until
	    // onResume loads the cached images of the current song.
	    blurView.setImageBitmap(defBitmap);

	    // Status 3 counts as playing here, as in every other play-status check in this activity.
	    int playStatus = app.cmdGetPlayStatus ();
	    boolean playing = ( (playStatus==3) );
	    textView.setPlaying ( playing );

	    // A separate reference-counted copy is made for the icon and released once handed over, as
	    // in loadAlbumIcon.
	    CRefBitmap refBitmap = CRefBitmap.loadFromAsset ( getAssets (), "defimage/defmusic01.png", (int)(50 * metrics.density) );
	    if ( refBitmap!=null) {
	        iconView.setImageBitmap( refBitmap );
			refBitmap.release();
		}

	    // --------------------------------
	    iconView.setOnClickListener( new View.OnClickListener () {
	        @Override
	        public void onClick ( View view ) {
	            Intent intent;
	            intent = new Intent ( app, PlayerActivity.class );
	            intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
	            app.startActivity ( intent );
	        }
	    } );

	    textView.setOnClickListener( new View.OnClickListener () {
	        @Override
	        public void onClick ( View view ) {
	            Intent intent;
	            intent = new Intent ( app, PlayerActivity.class );
	            intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
	            app.startActivity ( intent );
	        }
	    } );

	    // ------------------------------
	    // FOR MULTI SELECTION
        Button button;

        // Enters selection mode explicitly without selecting any row, which differs from a long
        // click.
        button = (Button)findViewById( R.id.button_enable_select_mode);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();
                adapter.setSelectionMode ( true );

                selectButtonsPane.setVisibility( View.VISIBLE );
                allItemButtonsPane.setVisibility( View.INVISIBLE );
                musicListView.refreshVisibleItems ();
            }
        });

        // Leaves selection mode, restores the normal pane and redraws the visible rows.
        button = (Button)findViewById( R.id.button_end_select_mode);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();
                adapter.setSelectionMode ( false );

                selectButtonsPane.setVisibility( View.INVISIBLE );
                allItemButtonsPane.setVisibility( View.VISIBLE );
                musicListView.refreshVisibleItems ();

            }
        } );

        // Collects every filename in the current list and appends them to the live playlist
        // database, passing true as the third argument. If at least one item was added, it plays a
        // random row: Math.random() times the count, truncated, so 40 rows give an index from 0 to
        // 39. Rows whose item is not a string map leave a null slot in the array.
        button = (Button)findViewById( R.id.button_play_all);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                String path = app.getFilesDir ().toString () + "/playlistlive.db";
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();
                int itemCounts = adapter.getCount ();

                /////////////////////////////////////////////////////////////////////////
                String [] filenames = new String[itemCounts];
                for ( int i = 0; i < itemCounts; ++i ) {
                    Object object = adapter.getItem ( i );
                    if ( object != null && object instanceof CHashMapStringString ) {
                        CHashMapStringString hashMap = ((CHashMapStringString)adapter.getItem( i ));
                        if ( hashMap != null ) {
                            filenames[i] = hashMap.get("filename");
                        }
                    }
                }
                int itemAdded = CPlayListManagerJNI.AppendItem2PlayList( path, filenames, true );
                if ( itemAdded > 0 ) {
                    // start playback with a random track
                    int track = (int)(Math.random () * itemCounts);
                    Object object = adapter.getItem ( track );
                    if ( object != null && object instanceof CHashMapStringString ) {
                        String selectFname = ((CHashMapStringString)adapter.getItem(track)).get("filename");
                        MyApplication me = (MyApplication)MainActivity.this.getApplication ();
                        me.cmdPlayContent ( selectFname, 1 );
                    }
                }
                // The toast reports the added count, zero included.
                Toast.makeText ( MainActivity.this, String.format( getResources ().getString (R.string.toast_item_added), itemAdded), Toast.LENGTH_SHORT ).show ();
            }
        } );

        // Same collection as play-all, but passes false and starts no playback. The toast goes
        // through the application helper.
        button = (Button)findViewById( R.id.button_append_all);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                String path = app.getFilesDir ().toString () + "/playlistlive.db";
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();
                int itemCounts = adapter.getCount ();

                /////////////////////////////////////////////////////////////////////////
                String [] filenames = new String[itemCounts];
                for ( int i = 0; i < itemCounts; ++i ) {
                    Object object = adapter.getItem ( i );
                    if ( object != null && object instanceof CHashMapStringString ) {
                        CHashMapStringString hashMap = ((CHashMapStringString)adapter.getItem( i ));
                        if ( hashMap != null ) {
                            filenames[i] = hashMap.get("filename");
                        }
                    }
                }
                int itemAdded = CPlayListManagerJNI.AppendItem2PlayList( path, filenames, false );

                app.showToastShortParam ( R.string.toast_item_added, itemAdded );

            }
        } );

        // Adds every position of the list, on screen or not, then redraws only the visible rows.
        button = (Button)findViewById( R.id.button_select_all);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();
                int itemCount = adapter.getCount ();
                for ( int i = 0; i < itemCount; ++i )
                    adapter.addSelection ( i );

                musicListView.refreshVisibleItems ();
            }
        } );

        // Empties the selection set directly but stays in selection mode.
        button = (Button)findViewById( R.id.button_unselect_all);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();
                adapter.selectedPositions.clear ();
                musicListView.refreshVisibleItems ();
            }
        } );

        // Appends the adapter's selected filenames, then clears the selection while staying in
        // selection mode.
        button = (Button)findViewById( R.id.button_append_selected);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view )
            {
                String path = app.getFilesDir ().toString () + "/playlistlive.db";
                CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)musicListView.getAdapter ();

                /////////////////////////////////////////////////////////////////////////
                String [] filenames = adapter.getSelectedFilenames ();
                int itemAdded = CPlayListManagerJNI.AppendItem2PlayList( path, filenames, false );
                Toast.makeText ( MainActivity.this, String.format( "item added %d", itemAdded), Toast.LENGTH_SHORT ).show ();
                adapter.selectedPositions.clear ();
                musicListView.refreshVisibleItems ();
            }
        } );
	    //
	    //////////////////////////////////////////////////////////////////////////

	    musicTextView = textView;
	    // The fields are assigned only now, after defaults and listeners were set through locals.
	    // The handlers that read these fields run later.
	    this.iconView = iconView;
	    this.blurView = blurView;

	    //////////////////////////////////////////////////////////////////////////////
	    if ( true ) {
	        // Creates the native activity context from the application's native UI context
	        // pointer. The returned value feeds nGetMusicInfoDb and the lifecycle calls.
	        nativePtr = nOnCreate ( app.mNativeUserInterfaceContextPtr );
	        new StringBuilder( "native activity ptr = " ).append( nativePtr );
	    }
	    // Makes the first onResume build the list adapter through reloadMusicList.
	    needsReload = true;

		//////////////////////////////////////////////////////////////////
		// settings
        resizeControlButtons ();
		//////////////////////////////////////////////////////////////////
		this.loadInterstitialAd ();
	    // Marks the current file and play state on the list view itself, separately from the
	    // adapter's own copies.
	    listView.setCurrentFilename( app.cmdGetCurrentContentPath() );
	    listView.setPlaying( app.cmdGetPlayStatus ()==3 );

	    //////////////////////////////////////////////////////////////////////////////
	    // banner
	    bannerView = new CMyMainBannerView(this);
	    CMyMainBannerView bnv = bannerView;
	    ViewGroup vg = (ViewGroup)findViewById ( R.id.play_list_pane );
	    {
	        // The banner starts GONE and is anchored bottom-centre in the play list pane. Its 30
	        // bottom margin is in raw pixels, not dp.
	        bnv.bannerState = CMyMainBannerView.BANNER_SHOW_STATE.GONE;
	        bnv.adView.setAdSize( AdSize.a );
	        bnv.adView.setVisibility( View.GONE );

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        params.bottomMargin = 30;
	        bnv.adView.setLayoutParams (params);
			
	        // Below API 14 a separate banner unit id is used, as with the interstitial.
	        if( Build.VERSION.SDK_INT < 14 ) {
	            bnv.adView.setAdUnitId ( bnv.context.getResources ().getString ( R.string.banner_gb_ad_unit_id ) );
	        } else {
	            bnv.adView.setAdUnitId ( bnv.context.getResources ().getString ( R.string.banner_ad_unit_id ) );
	        }
	        // The banner wrapper is its own ad listener, and the ad starts loading at once while
	        // still GONE.
	        bnv.adView.setAdListener (bnv);
	        vg.addView(bnv.adView);
	        bnv.adView.loadAd( MyApplication.GetNewAdmobBuilder ().build () );
	    }
	    // activityState then moves through PAUSED, RESUMED and DESTROYED in the lifecycle methods
	    // below.
	    bnv.activityState = JAndroid.ACTIVITY_STATE.CREATED;
	    //////////////////////////////////////////////////////////////////////////////

	    app.addActivity( this );
	}

	@Override
	public boolean onNavigationItemSelected (MenuItem item) {
	    // Handle navigation view item clicks here.
	    int id = item.getItemId ();

	    // Songs, artists and albums each get a new adapter with "/song", "/artist" or "/album" and
	    // a matching title. Other items open the playlist or equalizer screen or start the media
	    // rescan. Every branch, and any unknown id, closes the drawer and reports the item as
	    // handled.
	    if ( id == R.id.nav_all_songs) {
            ListView lv = (ListView) findViewById ( R.id.list_music );
            CMyMusicDbAdapter.ADAPTER_PARAM adapterParam = new CMyMusicDbAdapter.ADAPTER_PARAM ();
            adapterParam.context = this;
            adapterParam.musicDbHandle = nGetMusicInfoDb ( nativePtr );
            adapterParam.filter = "/song";
            adapterParam.uiHandler = this;
            adapterParam.currentFilename = app.cmdGetCurrentContentPath ();
            adapterParam.playing = (app.cmdGetPlayStatus () == 3);
            CMyMusicDbAdapter adapter = new CMyMusicDbAdapter ( adapterParam );
            lv.setAdapter ( adapter );
            setTitle ( "All Songs" );
        } else if ( id == R.id.nav_artist ) {
            ListView lv = (ListView) findViewById ( R.id.list_music );
            CMyMusicDbAdapter.ADAPTER_PARAM adapterParam = new CMyMusicDbAdapter.ADAPTER_PARAM();
            adapterParam.context = this;
            adapterParam.musicDbHandle = nGetMusicInfoDb ( nativePtr );
            adapterParam.filter = "/artist";
            adapterParam.uiHandler = this;
            adapterParam.currentFilename = app.cmdGetCurrentContentPath ();
            adapterParam.playing = (app.cmdGetPlayStatus ()==3);
            CMyMusicDbAdapter adapter = new CMyMusicDbAdapter ( adapterParam );
            lv.setAdapter ( adapter );
            setTitle ( "Artist(s)" );
	    } else if ( id==R.id.nav_album ) {
            ListView lv = (ListView) findViewById ( R.id.list_music );
            CMyMusicDbAdapter.ADAPTER_PARAM adapterParam = new CMyMusicDbAdapter.ADAPTER_PARAM();
            adapterParam.context = this;
            adapterParam.musicDbHandle = nGetMusicInfoDb ( nativePtr );
            adapterParam.filter = "/album";
            adapterParam.uiHandler = this;
            adapterParam.currentFilename = app.cmdGetCurrentContentPath ();
            adapterParam.playing = (app.cmdGetPlayStatus ()==3);
            CMyMusicDbAdapter adapter = new CMyMusicDbAdapter ( adapterParam );
            lv.setAdapter ( adapter );
            setTitle ( "Album(s)" );
	    } else if (id==R.id.nav_play_list) {
            Intent intent = new Intent(MainActivity.this.getBaseContext (), PlayListActivity.class);
            startActivity(intent);
	    } else if ( id == R.id.nav_rescan ) {
	        app.showSplashScreen4MediaScan ();
		} else if ( id == R.id.nav_equalizer) {
		    Intent intent = new Intent( this, EqualizerActivity.class );
		    startActivity(intent);
		}

	    DrawerLayout drawer = ( DrawerLayout ) findViewById ( R.id.drawer_layout );
	    drawer.closeDrawer ( GravityCompat.START );
	    return true;
	}

	@Override
	public void onBackPressed() {
        // Back is consumed in steps: first a banner that hideBanner reports as hidden, then an
        // open drawer, then an artist or album drill-down, which returns to its parent list. Only
        // when none applies does a loaded interstitial show and the activity leave through super.
        if ( bannerView.hideBanner () ) {
            return;
        }

	    DrawerLayout drawer = (DrawerLayout) findViewById ( R.id.drawer_layout );
	    if (drawer.isDrawerOpen (GravityCompat.START)) {
	        drawer.closeDrawer ( GravityCompat.START );
	    } else {
	        boolean handled = true;

            //////////////////////////////////////////////////////
	        // if filtered by artist or album, go back to the parent list.
            ListView lv = (ListView) findViewById ( R.id.list_music );
	        CMyMusicDbAdapter adapter = (CMyMusicDbAdapter)lv.getAdapter ();
	        if ( adapter != null ) {
		        String filter = adapter.filter;
		        // Only drilled-down filters such as "/artist/<name>" or "/album/<name>" are
		        // caught. The top-level "/song", "/artist" and "/album" lists fall through to
		        // leaving the activity.
		        if ( filter.startsWith ("/artist/")) {
		            adapter.setFilter ("/artist");
		        } else if ( filter.startsWith ( "/album/" ) ) {
		            adapter.setFilter ( "/album" );
		        } else {
		            handled = false;
		        }
		        if ( handled ) {
		            // Restores the saved place in the parent list: selectedIndex is the position
		            // and viewMode the pixel offset from the top.
		            lv.setSelectionFromTop ( adapter.selectedIndex, adapter.viewMode );
		            return; // don't call super.onBackPressed();
		        }
	        }
	        //////////////////////////////////////////////////////

            if (interstitialAd != null && interstitialAd.isLoaded ()) {
                interstitialAd.show();
            }

	        super.onBackPressed();
	    }
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater ().inflate ( R.menu.main, menu );

	    MenuItem item = menu.findItem ( R.id.action_search );
	    // The search box lives in the action bar. Each change or submit stores the text and reruns
	    // the query, so every keystroke queries the native database.
	    searchView = (SearchView) MenuItemCompat.getActionView ( item );
	    searchView.setOnQueryTextListener ( new SearchView.OnQueryTextListener () {
	        @Override
	        public boolean onQueryTextChange ( String _query ) {
	            MainActivity.this.searchQuery = _query;
	            refreshListWithQuery ();
	            return true;
	        }

	        @Override
	        public boolean onQueryTextSubmit(String _query) {
	            MainActivity.this.searchQuery = _query;
	            refreshListWithQuery ();
	            return true;
	        }
	    });
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    // Handle action bar item clicks here.
	    int id = item.getItemId ();

	    //noinspection SimplifiableIfStatement
	    if ( id == R.id.up || id == R.id.home ) {
            // Up or home turns the drawer indicator back on and hides the up arrow. Returning
            // false marks the item as not consumed.
            drawerToggle.setDrawerIndicatorEnabled ( true );
            actionBar.setDisplayHomeAsUpEnabled ( false );
            return false;
	    }

	    if ( id == R.id.action_wallpaper_settings ) {
			Intent intent = new Intent();
			// Above API 15 the live-wallpaper change intent preselects this app's wallpaper
			// service by component. Older versions open the general live wallpaper chooser.
			if ( Build.VERSION.SDK_INT > 15 ) {
	            final String ACTION_CHANGE_LIVE_WALLPAPER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";

				intent.setAction(ACTION_CHANGE_LIVE_WALLPAPER);
				// The component is built from the service class's package name and its full class
				// name.
				String wpsName = CMyWallPaperService.class.getPackage().getName();
				String wsClsNm = CMyWallPaperService.class.getCanonicalName();
                intent.putExtra ( "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName ( wpsName, wsClsNm ) );
			} else {
				intent.setAction ( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER );
			}
			startActivityForResult( intent, 0 ) ;
			return true;
	    }

	    if ( id == R.id.action_settings ) {
		    startActivity(new Intent(this, SettingMainActivity.class));
	        return true;
	    }
		// The about page tries a language-specific asset named "html/about.html_" plus the
		// language code, for example "html/about.html_fr" for French. It falls back to
		// "html/about.html" when that asset is absent.
		if ( id == R.id.action_about ) {
		    Intent intent = new Intent( this, CWebViewActivity.class );
			String assetFilename;
		    String lang = Locale.getDefault ().getLanguage ().toString ();
			String assetFilenameDefault = "html/about.html";
			assetFilename = assetFilenameDefault + "_" + lang;
			if ( !CAndroidAssets.hasAsset( this, assetFilename ) ) {
				String .format ( "current device language [%s] not support load default[english]", lang );
				assetFilename = assetFilenameDefault;
			}
			// The web view activity receives the method name and its single argument as string
			// extras.
			intent.putExtra( "method_name_param", "loadUrl_1" );
			intent.putExtra( "method_param_1", "file:///android_asset/" + assetFilename );
			startActivity(intent);
		    return true;
        }

	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pauses the native side, stops the header text redraw and the animation of each visible
		// row, and parks the banner with state PAUSED and no handler. onResume undoes each of
		// these steps.
		destroyed = false;
		nOnPause ( nativePtr );
		musicTextView.resumeRedraw (false);
		
		//////////////////////////
		// stop drawing of the visible items.
		//////////////////////////
        CMusicDbListView listView = musicListView;
		int countVisibleItem = listView.getChildCount();
		CMyMusicDbAdapter adapter = (CMyMusicDbAdapter) listView.getAdapter();
		if ( adapter==null ) {
			Log.e( "CMusicDbListView", "adapter is null" );
		} else {
			for ( int i=0; i<countVisibleItem; ++i ) {
				View v = listView.getChildAt( i );
				CMyMusicDbAdapter.ViewHolder holder = null;
				if ( v != null ) {
					// Every visible row is expected to carry a ViewHolder tag set by the adapter.
					holder = (CMyMusicDbAdapter.ViewHolder) v.getTag();
					holder.textView.setAnimating(false);
				}
			}
		}

		bannerView.activityState = JAndroid.ACTIVITY_STATE.PAUSED;
        bannerView.bannerHandler=null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();  // Always call the superclass method first

		// Brings the screen in line with a player that may have changed while paused: play icon,
		// song texts, background and icon, then the list if needsReload is set.
		destroyed = false;
		nOnResume ( nativePtr );
		updatePlayButtonIcon ( app.cmdGetPlayStatus() );
		updateSongInfo ();
        loadBackgroundImage ();
		loadAlbumIcon ();
		
		if ( needsReload ) {
			needsReload = false;
			reloadMusicList ();
		}
		musicTextView.resumeRedraw (true);

        if ( true ){
            CMusicDbListView listView = musicListView;
            int countVisibleItem = listView.getChildCount ();
            CMyMusicDbAdapter adapter = (CMyMusicDbAdapter) listView.getAdapter ();
            if ( adapter == null ) {
                Log.e ( "CMusicDbListView", "adapter is null" );
            } else {
                for ( int i = 0; i < countVisibleItem; ++i ) {
                    View v = listView.getChildAt ( i );
                    CMyMusicDbAdapter.ViewHolder holder = null;
                    if ( v != null ) {
                        holder = (CMyMusicDbAdapter.ViewHolder) v.getTag ();
                        holder.textView.setAnimating ( true );
                    }
                }
            }
        }

		bannerView.activityState = JAndroid.ACTIVITY_STATE.RESUMED;
        // A new banner handler replaces the one dropped in onPause, and its first message is
        // delivered after CMyMainBannerView.handlerDelay.
        bannerView.bannerHandler = bannerView.new InjectBannerHandler ();
        bannerView.bannerHandler.sendMessageDelayed ( Message.obtain (bannerView.bannerHandler), CMyMainBannerView.handlerDelay );
	}

	@Override
	public void onDestroy() {
	    // Tears down in order: unregister from the application, mark the banner destroyed and drop
	    // its handler and ad view, release the native context and zero nativePtr, then call the
	    // superclass.
	    app.removeActivity ( this );
	    bannerView.activityState = JAndroid.ACTIVITY_STATE.DESTROYED;
	    bannerView.bannerHandler = null;
	    bannerView.adView = null;
		nOnDestroy ( nativePtr );
		nativePtr = 0;
	    super.onDestroy();
	    // musicListView and the destroyed flag are set last; loadInterstitialAd checks that flag
	    // to stop further ad loads.
	    musicListView = null;
	    destroyed = true;
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
	    // Fades the banner out if it has a handler, then reloads the background image 500 ms later
	    // through a handler on the calling thread.
	    super.onConfigurationChanged (newConfig);

        CMyMainBannerView.InjectBannerHandler h = bannerView.bannerHandler;
        if ( h != null ) {
            h.fadeOut ();
        }

        new Handler ().postDelayed ( new Runnable () {
            @Override
            public void run () {
                loadBackgroundImage();
            }
        }, 500 );
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
	    // Lets the touch reach the views first, then fades the banner out when the touch lands
	    // outside its on-screen bounds. getDrawingRect is in view-local coordinates, so it is
	    // shifted by getLocationOnScreen to match the raw screen coordinates. A 320 by 50 banner
	    // at (0, 700) covers x 0 to 319 and y 700 to 749.
	    boolean ret = super.dispatchTouchEvent (ev);

	    CMyMainBannerView.InjectBannerHandler handler = bannerView.bannerHandler;
	    AdView av = bannerView.adView;
	    if ( av != null && av.isShown () ) {
	        // get the location of view on which we touch
	        int[] location = new int[2];
	        Rect rect = new Rect ();
	        av.getLocationOnScreen ( location );
	        av.getDrawingRect ( rect );
	        rect.offset ( location[0], location[1] );

	        int x = (int) ev.getRawX ();
	        int y = (int) ev.getRawY ();

	        // a touch outside the banner fades it out
	        if ( !rect.contains(x,y) ) {
	            if ( handler!=null)
	                handler.fadeOut();
	        }
	    }
	    return ret;
	}

	@Override
	public void onHandleMessage ( int what, final int param1, int param2 ) {
        new StringBuilder ( "onHandleMessage what[" ).append ( what ).append ( "]" );
	    // Dispatches service responses. A play-status change updates the icon, header text and
	    // list flag, and a file change runs probeAudioTracks. A rescan reloads the list and then
	    // falls into the message code 1000 case to resize the control buttons.
	    switch ( what ) {
	        case MyPlayerService.RESPONSE_PLAY_STATUS_CHANGED:	{
	            boolean playing = ( param1==3 );
	            updatePlayButtonIcon( param1 );
	            musicTextView.setPlaying (playing);
	            musicListView.setPlaying ( playing );
	            break;
			}
			case MyPlayerService.RESPONSE_PLAY_FILE_CHANGED:
				probeAudioTracks ();
				break;
	        case MyPlayerService.MESSAGE_MEDIA_RESCANED : {
	            // needsReload stays true after this immediate reload, so the next onResume
	            // rebuilds the list once more.
	            needsReload = true;
	            reloadMusicList ();
	            // falls through to resize the control buttons
	        }
			// Reached directly and also from MESSAGE_MEDIA_RESCANED. The button layout params are changed in
			// place, so the control pane needs requestLayout for the new sizes to show.
			case 1000:{
				resizeControlButtons ();
				findViewById(R.id.control_pane).requestLayout();
				break;
			}
		}
	}

	/**
	 * Stores the search text as the adapter's sortOrder and asks the native database for a new
	 * result set with the adapter's handle and filter. A zero handle throws before the swap, so
	 * the old rows stay. Otherwise the new set is installed first, the old one is destroyed only
	 * if non-zero, and the list is notified.
	 */
	public final void refreshListWithQuery () {
		ListView lv = (ListView) findViewById ( R.id.list_music );
		try {
			// A missing adapter or a different adapter type throws into the outer catch, which
			// only prints the trace.
			CMyMusicDbAdapter adapter = (CMyMusicDbAdapter) lv.getAdapter();
			adapter.sortOrder = searchQuery;
			try {
				long resultSet = adapter.resultSet;
				long newResult = CMusicInfoDbJNI.GetMusicList ( adapter.dbHandle, adapter.filter, adapter.sortOrder );
				if (newResult==0) {
					throw new Exception("new result is empty, operation cancelled");
				}
				adapter.resultSet = newResult;
				if ( resultSet != 0 ) {
					CSqlite3ResultSetJNI.Destory( resultSet );
				}
				adapter.notifyDataSetChanged();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

    @Override
    public void onScrollStateChanged ( AbsListView _view, int _scrollState )
    {
        { // condition scope
            // This method has two separate effects. The first block hides or shows row icons and
            // row animation. The second pauses or resumes the header text. stopTransaction and
            // startTransaction are set in exclusive branches, so the row loop runs only when
            // exactly one of them is true.
            int scState = _scrollState;
            boolean stopTransaction = false;		// redraw the visible items
            boolean startTransaction = false;		// suspend drawing of the visible items
            CMusicDbListView listView = musicListView;
            CMyMusicDbAdapter adapter = (CMyMusicDbAdapter) listView.getAdapter ();
            if ( adapter == null ) {
                Log.e ( "CMusicDbListView", "adapter is null" );
            } else {
                int oldScrollState = listView.scrollState;

                // The previous scroll state is kept in listView.scrollState and compared with the
                // new one. Only a move into FLING, from IDLE or TOUCH_SCROLL, suspends item
                // drawing. Drawing resumes on FLING to IDLE, on a repeated TOUCH_SCROLL, or when
                // the previous state is not one of the three. Example: IDLE then FLING suspends,
                // and FLING then IDLE redraws.
                switch ( oldScrollState ) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE : {		// code equal 0
                        if ( scState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ) {
                            // nothing to do
                        } else if ( scState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ) {
                            startTransaction = true;
                        } else {
                            Log.e ( "CMusicDbListView", "invalid SCROLL status passed2" );
                        }
                    }
                    break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : {		 // value equal 1
                        if ( scState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                            // nothing to do
                        } else if ( scState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ) {
                            startTransaction = true;
                        } else {
                            stopTransaction = true;
                        }
                    }
                    break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING : {
                        if ( scState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                            stopTransaction = true;
                        } else {
                            Log.e ( "CMusicDbListView", "invalid SCROLL status passed1" );
                        }
                    }
                    break;

                    default : {
                        stopTransaction = true;
                    }
                    break;
                }
                // The new state is stored before acting, so the next callback compares against it.
                listView.scrollState = scState;
                if ( stopTransaction==startTransaction ) {
                    // nothing to process
                } else {
                    // The hidden-icon state is kept on the adapter as well as applied to each
                    // child currently on screen.
                    adapter.hideIcons = startTransaction;
                    int countVisibleItem = listView.getChildCount ();
                    for ( int i = 0; i < countVisibleItem; ++i ) {
                        View v = listView.getChildAt ( i );
                        if ( v == null ) {
                        } else {
                            CMyMusicDbAdapter.ViewHolder holder = null;
                            holder = (CMyMusicDbAdapter.ViewHolder) v.getTag ();
                            if ( startTransaction ) {
                                holder.iconView.setDrawEnabled ( false );
                                holder.textView.setAnimating ( false );
                            } else {
                                holder.iconView.setDrawEnabled ( true );
                                holder.iconView.invalidate ();
                                holder.textView.setAnimating ( true );
                            }
                        }
                    }
                }
            }
        }

        // This switch runs even when the adapter is null. The scrolling flag makes each change
        // fire once. Any scroll passes false to resumeRedraw, as onPause does, and IDLE passes
        // true, as onResume does.
        switch ( _scrollState ) {
            case SCROLL_STATE_IDLE /*0*/:
                if ( scrolling ) {
                    scrolling = false;
                    musicTextView.resumeRedraw ( true );
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL /*1*/:
                if ( !scrolling ) {
                    scrolling = true;
                    musicTextView.resumeRedraw ( false );
                }
                break;
            case SCROLL_STATE_FLING /*2*/:
                if ( !scrolling ) {
                    scrolling = true;
                    musicTextView.resumeRedraw ( false );
                }
                break;
        }

    }

    /**
     * Required by the scroll listener interface. Per-item scroll positions are not used.
     */
    @Override
    public void onScroll ( AbsListView _view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount ) {
    }

	/**
	 * Starts false, which matches the header redraw resumed in onResume.
	 */
	boolean scrolling;
    /**
     * Set in onCreate and cleared in onDestroy. The scroll, pause, resume and message handlers
     * read it.
     */
    private CMusicDbListView musicListView = null;
    /**
     * Search text, empty until the search view reports a change. It is passed to the native query
     * as the adapter's sortOrder.
     */
    String searchQuery = "";
	/**
	 * Set by onCreate and by rescan messages, and cleared only by onResume when it rebuilds the
	 * list.
	 */
	boolean needsReload = false;

}
