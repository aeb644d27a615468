/*
 * Backs a list view with rows from a native music database result set. The constructor adds a
 * reference to the database handle, loads four fallback icons and runs the first query. getCount
 * and getItem read the current result set by row position. getView binds a row's holder to the
 * row's title, artist and album, and picks either a cached cover or a fallback icon chosen by file
 * hash. When it shows a fallback, it starts a background task that decodes an external or embedded
 * image and stores it in an LRU cache keyed by filename. Selection is a set of row positions, and
 * updateItemView repaints a row's highlight and play state.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlavan.collections.CHashMapStringString;
import com.evlavan.db.CJSqlite3;
import com.evlavan.db.CSqlite3ResultSetJNI;
import com.evlavan.ext.CMusicInfoDbJNI;
import com.evlavan.graphics.CImageFactoryJNI;
import com.evlavan.graphics.CRefBitmap;
import com.evlavan.sound.CMusicInfo;
import com.bravitra.jamssoft.jmusic.CMyMusicTextBase.DRAW_MODE;

import java.util.HashSet;
import java.util.Iterator;

public class CMyMusicDbAdapter extends BaseAdapter{
	/**
	 * Constructor input. context, musicDbHandle and currentFilename must be set, or the
	 * constructor throws IllegalArgumentException. filter and uiHandler may stay null.
	 */
	public static class ADAPTER_PARAM
	{
		Context context = null;
		long musicDbHandle = 0L;
		String filter = null;
		IMyMainActivityUiHandler uiHandler = null;
		boolean playing = false;
		String currentFilename = null;
	}
	
	private Context								context;
	/**
	 * Native database handle returned by AddRef; release gives the reference back and sets this to
	 * zero.
	 */
	long 										dbHandle = 0L;
	CJSqlite3 									sqlite = null;
	/**
	 * Native result set from the latest query; queryMusicList destroys the old one when it
	 * replaces it.
	 */
	long 										resultSet = 0L;
	String 										filter = "";
	String 										sortOrder = "";
	public int				 					selectedIndex = 0;
	private CLruImageCache						imageCache;
	/**
	 * Fallback icons loaded from assets; getView picks one per row from the row's file hash.
	 */
	CRefBitmap[]								defaultBitmaps = new CRefBitmap[4];
	
	public int									viewMode = 0;
	boolean										playing = false;
	String										currentFilename = "";
	boolean										selectionMode = false;
	/**
	 * Holds row positions, not filenames, so each entry means whatever row sits at that position
	 * in the current result set; setFilter does not clear it.
	 */
	HashSet<Integer>							selectedPositions = new HashSet<Integer>();
	IMyMainActivityUiHandler					uiHandler;
	
	public static class ViewHolder
	{
		public CMusicListIconView				iconView;
		public CMyMusicTextView					textView;
		public int								position;
		public String							filename;
		public CMyMusicDbAdapter				adapter;
		public boolean							initialized;
		public CTaskSetImageByFilePath			imageTask;
	}
	
	/**
	 * Adding a position that is already selected changes nothing, because the positions are kept
	 * in a set.
	 */
	public final void addSelection(int position)
	{
		selectedPositions.add(position);
	}
	
	/**
	 * Only stores the flag and returns it; rows show the change once updateItemView or getView
	 * runs for them.
	 */
	public final boolean setSelectionMode(boolean selectionIsOn)
	{
		if (this.selectionMode!= selectionIsOn)
		{
			this.selectionMode = selectionIsOn;
		}
		return this.selectionMode;
	}
	
	/**
	 * Removes the position if it is selected, otherwise adds it.
	 */
	final public void toggleSelection(int position)
	{
		if (selectedPositions.contains(position) == true)
		{
			// 있는경우 삭제
			Iterator<Integer> i = selectedPositions.iterator();
			
			while (i.hasNext()) {
			   int item = i.next();
			   if (item == position)
			   {
				   i.remove();
				   break;
			   }
			}
			selectedPositions.remove(position);
		}
		else
		{
			selectedPositions.add(position);
		}
	}
	
	/**
	 * Entries follow HashSet iteration order, not row order, and each filename is read from the
	 * current result set through getItem.
	 */
	public final String[] getSelectedFilenames() {
		String[] list = new String[selectedPositions.size()];
		
		int index = 0;
		Iterator<Integer> i = selectedPositions.iterator();
		while (i.hasNext()) {
			int position = i.next();
			CHashMapStringString item = (CHashMapStringString) getItem(position);
			String filename = item.get("filename");
			list[index++] = filename;
		}
		return list;
	}
	
	/**
	 * When true, getView turns off icon drawing for every row it binds.
	 */
	boolean hideIcons = false;    
	
	public CMyMusicDbAdapter(ADAPTER_PARAM param) {
		if (param.context != null && param.musicDbHandle != 0L && param.currentFilename != null)
		{
			this.context = param.context;
			// The handle kept is the one AddRef returns, so release and finalize give back this
			// adapter's own reference.
			this.dbHandle = CMusicInfoDbJNI.AddRef(param.musicDbHandle);
			this.filter = param.filter;
			this.uiHandler = param.uiHandler;
			this.playing = param.playing;
			this.currentFilename = param.currentFilename;
		}
		else
		{
			throw new IllegalArgumentException("ADAPTER_PARAM is invalid");
		}
		
		// The cast applies to maxMemory before the division; for example, a 268435456-byte heap
		// limit gives a cache size of 33554432.
		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		imageCache = new CLruImageCache(cacheSize);
		loadDefaultBitmaps();
		queryMusicList();
	}
	
	/**
	 * Loads defimage/defmusic01.png through defmusic04.png at 64 dp in pixels; for example,
	 * density 2.0 gives 128.
	 */
	private void loadDefaultBitmaps()
	{
		MyApplication app = (MyApplication)context.getApplicationContext();
		AssetManager assets = app.getAssets();
		
		float desity = app.getResources().getDisplayMetrics().density;
		for (int i = 0 ; i < defaultBitmaps.length ; i++ )
		{
			String name = String.format("defimage/defmusic%02d.png", i + 1);
			CRefBitmap srcBitmap = CRefBitmap.loadFromAsset(assets, name, (int)(64 * desity));
			defaultBitmaps[i] = srcBitmap;
		}
	}
	
	private void queryMusicList()
	{
		// A zero result is only logged. It is still stored, so getCount() and getItem() then
		// receive 0L. The previous result set is destroyed as the new one replaces it.
		long result = CMusicInfoDbJNI.GetMusicList(dbHandle, filter, sortOrder);

		if (result == 0L){
			Log.e("CMyMusicDbAdapter", "result is null");
		}
		
		CSqlite3ResultSetJNI.GetRowCount(result);
		
		if (resultSet != 0L)
			CSqlite3ResultSetJNI.Destory(resultSet);
		resultSet = result;
	}
	
	/**
	 * Empties the image cache, then frees the fallback icons, the result set and the database
	 * reference, zeroing or nulling each one, so a second call frees nothing more.
	 */
	public final void release()
	{
		imageCache.trimToSize(0);
		
		if (defaultBitmaps != null)
		{
			for (int i = 0 ; i < defaultBitmaps.length ; i++)
			{
				if (defaultBitmaps[i] != null)
				{
					defaultBitmaps[i].release();
					defaultBitmaps[i] = null;
				}
			}
			
			defaultBitmaps = null;
		}
		
		if (resultSet != 0L)
		{
			CSqlite3ResultSetJNI.Destory(resultSet);
			resultSet = 0L;
		}
		
		if (dbHandle != 0L)
		{
			CMusicInfoDbJNI.Release(dbHandle);
			dbHandle = 0L;
		}
	}
	
	protected void finalize() {
		CSqlite3ResultSetJNI.Destory(resultSet);
		CMusicInfoDbJNI.Release(dbHandle);
	}
	
	/**
	 * Asks the native result set on every call, so the count changes as soon as queryMusicList
	 * swaps the set.
	 */
	@Override
	public int getCount() {
		return CSqlite3ResultSetJNI.GetRowCount(resultSet);
	}

	/**
	 * Builds a new map on each call; getView reads the keys filename, songname, artist, album,
	 * filehash, extern_img_filepath and embed_img_dem.
	 */
	@Override
	public Object getItem(int position) {
		CHashMapStringString map = new CHashMapStringString();
		CSqlite3ResultSetJNI.GetMap(resultSet, map, position);
		return map;
	}

	/**
	 * The id is the position, so it no longer names the same song after setFilter re-queries.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Loads one row's cover off the UI thread. execute takes the row view, a file path and a pixel
	 * size, in that order. The bitmap it returns carries one reference, which onPostExecute gives
	 * up after handing a reference to the cache.
	 */
	private static class CTaskSetImageByFilePath extends AsyncTask {
		private enum TASK_TYPE
		{
			EMBED_IMAGE, // 음 태그의 이미지를 추출합니다.
			EXTERNAL_IMAGE_FILE,
		}
		
		private static Integer	 		jobCounter = 0;
		private TASK_TYPE				taskType;
		private int						jobId = 0;
		private View 					targetView;
		private CRefBitmap					result;

		private CTaskSetImageByFilePath(View view, TASK_TYPE taskType)
		{
			this.taskType = taskType;
			this.targetView = view;
		}
		
		/**
		 * Runs at minimum thread priority. An embedded image is read through CMusicInfo from the
		 * song file; an external image is decoded straight from its path. Both yield null when
		 * nothing is decoded.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			
			String.format("[Start]Image Task Job %d doInBackground", jobId);
			View view = (View) params[0];
			String filepathWanted = (String) params[1];
			int dim = (Integer) params[2];
			this.targetView = view;
			
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			CRefBitmap result = null;
			if (taskType == TASK_TYPE.EMBED_IMAGE) {
				
				CMusicInfo musicInfo = new CMusicInfo();
				musicInfo.Initilaize(filepathWanted);
				musicInfo.update();
				if (musicInfo.hasEmbedImage())
				{
					Bitmap bitmap = musicInfo.getEmbedImage(dim, dim);
					if (bitmap != null) {
						result = CRefBitmap.wrap(bitmap);
						String.format("embed Image %d dem=%dx%d", jobId, result.bitmap.getWidth(), result.bitmap.getHeight());
					}
				}
				musicInfo.Destroy();
				
			} else if (taskType == TASK_TYPE.EXTERNAL_IMAGE_FILE) {
				
				Bitmap bitmap = CImageFactoryJNI.DecodeFile(filepathWanted, dim, dim);
				
				if (bitmap != null) {
					result = CRefBitmap.wrap(bitmap);
					String.format("Ex Image %d dem=%dx%d", jobId, result.bitmap.getWidth(), result.bitmap.getHeight());
				}
			}
			
			// Once the task is cancelled, onPostExecute does not run, so the bitmap's reference is
			// dropped here.
			if (this.isCancelled() && result != null)
			{
				result.release();
				result = null;
			}
			this.result = result;
			String.format("[E n d]Image Task Job %d doInBackground", jobId);
			return result;
		}
		
		/**
		 * Covers a cancel that lands after the check in doInBackground but before the result is
		 * returned.
		 */
		@Override
		protected void onCancelled() {
			String.format("Image Task Job %d onCancelled", this.jobId);
			super.onCancelled();
			if (this.result != null) {
				this.result.release();
				this.result = null;
			}
		}

		/**
		 * getView reuses row views and replaces holder.imageTask, so the bitmap is shown only if
		 * this task is still the holder's current task. Each failed check throws to reach the log
		 * line. On success, addRef gives the cache its own reference, and the release at the end
		 * drops the task's reference in every case.
		 */
		@Override
		protected void onPostExecute(Object object) {
			CRefBitmap bitmap = (CRefBitmap) object;
			String.format("Image Task Job %d onPostExecute", jobId);
			super.onPostExecute(bitmap);
			ViewHolder holder = (ViewHolder) this.targetView.getTag();
			try
			{
				if (bitmap == null)
				{
					throw new Exception("Bitmap decoding failure");
				}
				if (this.isCancelled())
				{
					throw new Exception("Task is cancelled");
				} 
				if (holder.imageTask == null)
				{
					throw new Exception("tag is null, maybe changed to other item");
				}
				else if (this != holder.imageTask)
				{
					throw new Exception("tag is null, changed to other item");
				}
					
				String.format("set image %dx%d", bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
				// bitmap->addRef();를 항상 해야한다.
				bitmap.addRef();
				holder.adapter.imageCache.put(holder.filename, bitmap);
				holder.iconView.setMusicBitmap(bitmap);
			}
			catch (Exception e){
				Log.e("CMyMusicDbAdapter", e.getMessage());
			}
			
			if (bitmap != null)
				bitmap.release();
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		boolean setFallback = false;
		Resources resources = context.getResources();
		float density = resources.getDisplayMetrics().density;
		CHashMapStringString map = new CHashMapStringString();
		// Reads the row once into a map; all row fields below come from it.
		CSqlite3ResultSetJNI.GetMap(resultSet, map, position);
		
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.songlistitem, null);
			holder = new ViewHolder();
			holder.initialized = true;
	        holder.iconView = (CMusicListIconView) view.findViewById(R.id.music_icon);
	        holder.textView = (CMyMusicTextView) view.findViewById(R.id.music_texts);
	        view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
			// A recycled row may still have a load running for its previous song; it is cancelled
			// so that result does not land on this row.
			if (holder.imageTask != null)
			{
				holder.imageTask.cancel(true);
				holder.imageTask = null;
			}
			holder.iconView.reset();
		}
			
        // gui setup
        holder.adapter = this;
        holder.position = position;
        holder.filename = map.get("filename");
        holder.textView.setSongTitle(map.get("songname"));
        holder.textView.setSongArtist(map.get("artist"));
        holder.textView.setSongAlbum(map.get("album"));
        if (map.get("filename").equals(this.currentFilename) == true)
        {
        	if (this.playing == true)
        	{
        		holder.textView.setDrawMode(DRAW_MODE.PLAYING_TEXT);
        	}
        	else
        	{
        		holder.textView.setDrawMode(DRAW_MODE.PAUSED_TEXT);
        	}
        }
        else
        {
        	holder.textView.setDrawMode(DRAW_MODE.SIMPLE_TEXT);
        }
        holder.iconView.setDrawEnabled(!this.hideIcons);
        
        // Show Image Bitmap if cache has key filename value.
        CRefBitmap bitmap = (CRefBitmap) imageCache.get(holder.filename);
        if (bitmap != null)
        {
        	// 비트맵이 이미 존재한다.
        	holder.iconView.setDefaultBitmap(bitmap);
        	bitmap = null;
        }
        else
        {
        	// 비트맵이 존재하지 않는다, 기본 이미지로 설정하도록 한다.
        	setFallback = true;
        	int hash = Integer.parseInt(map.get("filehash"));
        	// Picks a fallback by hash; for example, filehash "-7" gives abs(-7) % 4 = 3, which is
        	// defmusic04.png.
        	int index = Math.abs(hash) % this.defaultBitmaps.length;
        	holder.iconView.setDefaultBitmap(defaultBitmaps[index]);
        }
        // Applies the selection background and repaints the text, so getView and later refreshes
        // share the same state logic.
        updateItemView(view);
        
        // Load the real image in the background when only the default image is shown.
        if (setFallback == true)
        {
	        // Prefers an external image file. Otherwise it loads the embedded image, but only when
	        // embed_img_dem is non-empty. With neither, the fallback icon stays. The size is 64 dp
	        // in pixels; for example, density 3.0 gives 192.
	        String filepath = map.get("extern_img_filepath");
	        if (filepath != null && !filepath.isEmpty())
	        {
	        	holder.imageTask = new CTaskSetImageByFilePath(view, CTaskSetImageByFilePath.TASK_TYPE.EXTERNAL_IMAGE_FILE);
	        	holder.imageTask.execute(view, filepath, (int)(64*density));
	        }
	        else
	        {
	        	String demInfo = map.get("embed_img_dem");
	        	if (demInfo != null && demInfo.isEmpty() == false)
	        	{
	        		holder.imageTask = new CTaskSetImageByFilePath(view, CTaskSetImageByFilePath.TASK_TYPE.EMBED_IMAGE);
	        		holder.imageTask.execute(view, holder.filename, (int)(64*density));
	        	}
	        }
        }
        return view;
	}
	
	/**
	 * The target must be a row built by getView, since it reads the ViewHolder tag. The highlight
	 * colour is shown only while selection mode is on and the row's position is selected;
	 * otherwise the background is transparent.
	 */
	public final void updateItemView(View target)
	{
		ViewHolder holder = (ViewHolder) target.getTag();
		int color = 0x900000A0; 
        target.setBackgroundColor(selectionMode == true && selectedPositions.contains(holder.position) ? color : 0x00000000);
        if (holder.filename.equals(this.currentFilename))
        {
        	if (this.playing == true)
        	{
        		holder.textView.setDrawMode(DRAW_MODE.PLAYING_TEXT);
        	}
        	else
        	{
        		holder.textView.setDrawMode(DRAW_MODE.PAUSED_TEXT);
        	}
        }
        else
        {
        	holder.textView.setDrawMode(DRAW_MODE.SIMPLE_TEXT);
        }
        holder.textView.invalidate();
	}

	/**
	 * Re-queries with the new filter, which destroys the previous result set, then tells the list
	 * to rebind every row.
	 */
	public final void setFilter(String filter)
	{
		this.filter = filter;
		queryMusicList();
		this.notifyDataSetChanged();
	}
}
