/*
 * Feeds a list of playlist rows from a native SQLite result set held as cursorPtr, which is
 * queried from the app files directory. getView recycles rows through ViewHolder, fills the song
 * texts from cursor columns and shows album art from an LRU cache keyed by file name. On a cache
 * miss it shows a default image picked by file-name hash while a CImageDecodeTask decodes the real
 * art in the background. Decoded CRefBitmaps are reference counted, and the task pairs its addRef
 * with release. Selection mode tracks checks in checkedStates, which reloadPlayList resizes to the
 * row count, and updateItemState repaints a row for its check and play state.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlavan.db.CSqlite3ResultSetJNI;
import com.evlavan.graphics.CJBitmapPool;
import com.evlavan.graphics.CRefBitmap;
import com.evlavan.sound.CMusicInfo;

public class CMyPlayListAdapter extends BaseAdapter
{
  /**
   * Decodes one row's album art off the UI thread. Its params are, in order, the task type, the
   * row view, the image path or music file name, and the square target size in pixels.
   */
  public static class CImageDecodeTask extends AsyncTask
  {
    public static enum TASK_TYPE
    {
      EMBED_IMAGE,
      EXTERNAL_IMAGE_FILE
    }
    CRefBitmap decodedBitmap;
    View view =null;
    @Override
    protected Object doInBackground(Object[] inparams)
    {
      TASK_TYPE type = (TASK_TYPE)(inparams[0]);
      String path = (String)(inparams[2]);
      int thSize = (Integer)(inparams[3]);
      view =(View)(inparams[1]);
      switch (type)
      {
        case EXTERNAL_IMAGE_FILE:
          decodedBitmap = CRefBitmap.loadFromFile(path, thSize, thSize);
          break;
        case EMBED_IMAGE:
          CMusicInfo info = new CMusicInfo();
          Bitmap extbitmap = null;
          info.Initilaize(path);
          info.update();
          if(info.hasEmbedImage()) {
            extbitmap = info.getEmbedImage(thSize, thSize);
            if (extbitmap != null) {
              decodedBitmap = CRefBitmap.wrap(extbitmap);
            }
          }
          else
          {
            decodedBitmap=null;
          }
          info.Destroy();
          break;
      }
      // A task cancelled while decoding drops its bitmap here so the reference is not leaked,
      // since onPostExecute will not run for it.
      if(isCancelled())
      {
        if(decodedBitmap!=null)
        {
          decodedBitmap.release();
          decodedBitmap = null;
        }
      }
      return decodedBitmap;
    }

    @Override
    protected void onCancelled()
    {
      super.onCancelled();
      if(decodedBitmap!=null)
      {
        decodedBitmap.release();
        decodedBitmap=null;
      }
    }
    @Override
    protected void onPostExecute(Object o)
    {
      CRefBitmap bitmap = (CRefBitmap)o;

      super.onPostExecute(bitmap);
      try
      {
        if(bitmap==null)
          throw new Exception("bitmap is null : may be decode failure");
        // Rows are recycled, so the result is applied only if the row's holder still points at
        // this task. A rebound row has a null or different task, and the bitmap is then discarded.
        ViewHolder holder = (ViewHolder)view.getTag();
        if(holder.decodeTask==null)
          throw new Exception("task is null : may be changed");
        if(holder.decodeTask!=this)
          throw new Exception("task is not this task : may be changed");
        // This extra reference belongs to the cache; the release below drops the task's own
        // reference on both the success and failure paths.
        bitmap.addRef();
        holder.adapter.imageCache.put(holder.fileName,bitmap);
        holder.iconView.setMusicBitmap(bitmap);
      }
      catch (Exception e)
      {
        Log.e("CMyPlayListAdapter",e.getMessage());
      }
      if(bitmap!=null)
      {
        bitmap.release();
      }
    }
  }
  public static class ViewHolder
  {
    CMusicListIconView iconView;
    CMyMusicTextView textView;
    boolean hasLoaded;
    boolean isLoading;
    int position;
    String fileName;
    CMyPlayListAdapter.CImageDecodeTask decodeTask;
    CMyPlayListAdapter adapter;
  };
  /**
   * Native result-set handle, where 0 means none. The adapter owns it and destroys it in
   * reloadPlayList and release.
   */
  long cursorPtr = 0;
  Activity activity;
  boolean selectionMode = false;
  boolean[] checkedStates = null;
  CJBitmapPool bitmapPool = new CJBitmapPool();
  CLruImageCache imageCache;
  String defaultImageKeys[] = null;
  boolean drawEnabled=true;
  /**
   * File name of the current track; the matching row is drawn in playing or paused style.
   */
  String currentFileName ="";
  // 3 = playing, 2 = paused
  int playStatus=2;

  public CMyPlayListAdapter(Activity activity)
  {
    this.activity=activity;
    // The cache budget is one eighth of the heap limit, e.g. a maxMemory of 268435456 gives
    // 33554432.
    final int MAX_MEM = (int)Runtime.getRuntime().maxMemory();
    final int cacheSize= MAX_MEM/8;
    imageCache = new CLruImageCache(cacheSize);
    float thdpi = activity.getResources().getDisplayMetrics().density;
    // Default images are scaled to 64 dp; at density 2.0 that is 128 pixels.
    int thSize = (int)(thdpi*64);
    loadDefaultImages(activity, thSize);
    reloadPlayList();
  }

  private void loadDefaultImages(Activity activity,int thSize)
  {
    // Each default bitmap is wrapped and added to the pool under a returned key, then the
    // wrapper's own reference is released. getView picks among these keys.
    Bitmap[] bitmaps = CJMusicCommon.LoadDefaultBitmaps(activity.getBaseContext(), thSize);
    defaultImageKeys = new String[bitmaps.length];
    CRefBitmap refbmp;
    for(int i=0;i<bitmaps.length;i++)
    {
      refbmp = CRefBitmap.wrap(bitmaps[i]);
      defaultImageKeys[i]=bitmapPool.addBitmap(refbmp);
      refbmp.release();
      String.format("def image key %d = %s",i,defaultImageKeys[i]);
    }
  }
  protected static native long nGetPlayListItems(String configPath);
  protected static native void nRemoveItem(String configurationPath,String removeFileP);
  /**
   * The null and zero checks let a second call, such as the one from finalize, skip the pool and
   * cursor cleanup.
   */
  public final void release()
  {
    if(bitmapPool!=null)
    {
      bitmapPool.clear();
      bitmapPool=null;
    }

    if(cursorPtr!=0)
    {
      CSqlite3ResultSetJNI.Destory(cursorPtr);
      cursorPtr=0;
    }
    imageCache.trimToSize(0);

  }
  /**
   * In selection mode a checked row gets the highlight color. If the check lookup throws, the
   * error is logged and the row keeps the normal color.
   */
  public final void updateItemState(View itemView)
  {
    boolean result = true;
    ViewHolder holder = (ViewHolder)itemView.getTag();
    try
    {
      if(selectionMode)
      {
        if(isChecked(holder.position)==true)
        {
          result=false;
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CMyPlayListAdapter",e.getMessage());
    }
    itemView.setBackgroundColor(result==false?0x80000080:0xFFFFFF);
    CMyMusicTextBase.DRAW_MODE textmode =  CMyMusicTextBase.DRAW_MODE.SIMPLE_TEXT;
    if(currentFileName.equals(holder.fileName))
    {
      if(playStatus==3)
      {
        textmode = CMyMusicTextBase.DRAW_MODE.PLAYING_TEXT;
      }
      else if(playStatus==2)
      {
        textmode= CMyMusicTextBase.DRAW_MODE.PAUSED_TEXT;
      }
    }
    holder.textView.setDrawMode(textmode);
    holder.textView.invalidate();
  }
  public final boolean isChecked(int position) throws Exception
  {
    if(checkedStates==null)
    {
      throw new Exception("checkStatus is null");
    }
    if(position<0||position>=checkedStates.length)
    {
      throw new Exception("invalid index");
    }
    return checkedStates[position];
  }

  /**
   * Returns the previous check state, so callers can tell whether the call changed it.
   */
  public final boolean setChecked(int position,boolean isChecked) throws Exception
  {
    boolean result=false;
    if(checkedStates==null)
    {
      throw new Exception("checkStatus is null");
    }
    if(position<0||position>=checkedStates.length)
    {
      throw new Exception("invalid index");
    }
    result = checkedStates[position];
    checkedStates[position]=isChecked;
    return result;
  }


  /**
   * Every removal reads its file path from the same result set, which is reloaded only once after
   * the loop, so positions stay valid throughout.
   */
  public final int removeCheckedItems()
  {
    int removeCount = 0;
    for(int i=checkedStates.length-1;i>=0;i--)
    {
      if(checkedStates[i]==true)
      {
        removeItem(i);
        removeCount++;
      }
    }
    if(removeCount>0)
    {
      reloadPlayList();
    }


    return removeCount;
  }
  public final void removeItem(int position)
  {
    String removeFile = CSqlite3ResultSetJNI.GetText(cursorPtr,position,"file_path");
    nRemoveItem(activity.getFilesDir().getAbsolutePath().toString(),removeFile);

  }
  /**
   * Destroys the old result set before querying a new one, then clears all checks using an array
   * sized to the new row count.
   */
  protected final void reloadPlayList()
  {
    if(cursorPtr != 0)
    {
      CSqlite3ResultSetJNI.Destory(cursorPtr);
      cursorPtr=0;
    }

    cursorPtr = nGetPlayListItems(activity.getFilesDir().getAbsolutePath().toString());
    checkedStates = new boolean[getCount()];
    for(int i=0;i<checkedStates.length;i++)
    {
      checkedStates[i]=false;
    }
  }
  /**
   * Removes each row's file path from the stored playlist, then reloads once at the end.
   */
  public final void removeAll()
  {
    String pd = activity.getFilesDir().getAbsolutePath().toString();
    for(int i=getCount()-1;i>=0;i--)
    {
      nRemoveItem(pd, CSqlite3ResultSetJNI.GetText(cursorPtr, i, "file_path"));
    }
    reloadPlayList();
  }
  @Override
  protected void finalize() throws Throwable
  {
    release();
    super.finalize();
  }

  @Override
  public int getCount()
  {
    return CSqlite3ResultSetJNI.GetRowCount(this.cursorPtr);
  }

  @Override
  public Object getItem(int position)
  {
    return null;
  }
  @Override
  public long getItemId(int position)
  {
    return 0;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View newView = null;
    float density = activity.getResources().getDisplayMetrics().density;
    // A new row inflates the layout and attaches a holder. A recycled row resets its icon and
    // cancels any pending decode so that stale art does not land on it.
    if(convertView==null)
    {
      LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = vi.inflate(R.layout.playlistitem, null);
      ViewHolder holder = new ViewHolder();
      layout.setTag(holder);
      holder.iconView = (CMusicListIconView)layout.findViewById(R.id.fake_fft);
      holder.textView = (CMyMusicTextView)layout.findViewById(R.id.music_texts);
      newView = layout;
    }
    else
    {
      ViewHolder holder = (ViewHolder)convertView.getTag();
      holder.iconView.reset();
      if(holder.decodeTask!=null)
      {
        holder.decodeTask.cancel(true);
        holder.decodeTask=null;
      }
      newView=convertView;

    }
    ViewHolder holder = (ViewHolder)newView.getTag();
    holder.adapter=this;
    holder.position=position;
    holder.fileName = CSqlite3ResultSetJNI.GetText(this.cursorPtr,position,"filename");
    holder.hasLoaded = true;
    holder.isLoading = false;
    holder.textView.setSongTitle(CSqlite3ResultSetJNI.GetText(this.cursorPtr, position, "songname"));
    holder.textView.setSongArtist(CSqlite3ResultSetJNI.GetText(this.cursorPtr,position,"artist"));
    holder.textView.setSongAlbum(CSqlite3ResultSetJNI.GetText(this.cursorPtr, position, "album"));
    CRefBitmap prevMusicBitmap = (CRefBitmap)imageCache.get(holder.fileName);
    boolean hasPrev = prevMusicBitmap !=null;
    if (hasPrev)
    {
      holder.iconView.setDefaultBitmap(prevMusicBitmap);
    }
    else
    {
      // Without cached art, a default image is chosen by file-name hash, so the same file always
      // gets the same placeholder; e.g. hash 10 with 4 defaults picks index 2.
      int defId = (int)(CJMusicCommon.GetHashFromFileNamePart(holder.fileName)%defaultImageKeys.length);
      holder.iconView.setDefaultBitmap(bitmapPool.getBitmap(defaultImageKeys[defId]));
    }

    if(hasPrev==false)
    {
      String extPath = CSqlite3ResultSetJNI.GetText(this.cursorPtr, position, "extern_img_filepath");
      if(extPath!=null&&extPath.length()>0)
      {
        holder.decodeTask= new CImageDecodeTask();
        holder.decodeTask.execute(CImageDecodeTask.TASK_TYPE.EXTERNAL_IMAGE_FILE,newView,extPath,(int)(density*64));
      }
      // If both image columns are set, the embedded-image task replaces the external one in the
      // holder, so only the embedded result passes the task check in onPostExecute.
      extPath =CSqlite3ResultSetJNI.GetText(this.cursorPtr, position,"embed_img_dem");
      if(extPath!=null&&extPath.length()>0)
      {
        holder.decodeTask = new CImageDecodeTask();
        holder.decodeTask.execute(CImageDecodeTask.TASK_TYPE.EMBED_IMAGE,newView,holder.fileName,(int)(density*64));
      }
    }
    holder.iconView.setDrawEnabled(drawEnabled);
    holder.textView.setAnimating(drawEnabled);
    updateItemState(newView);
    return newView;
  }


}
