/*
 * Decodes an image from a file path or a byte array on a background thread, optionally downsampled
 * toward a requested size. It then sets the image on an ImageView on the UI thread. The caller
 * fills the params field before executing. The view's tag under one fixed key must still point to
 * this task when decoding ends, otherwise the result is dropped, so a later task started on the
 * same view wins. If decoding fails, the configured placeholder is shown instead, and the tag is
 * cleared once the view is updated.
 */
package com.evlavan.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class CSetImageViewAsyncTask extends AsyncTask
{
    public static class Param
    {
        public ImageView view = null;
        public Object source = null;
        public Object placeholder = null;
        public int reqWidth = 0;
        public int reqHeight = 0;
        public int priority = 0;
    }

    /**
     * Must be assigned before execute; both background and UI-thread steps dereference it without
     * a null check.
     */
    Param params = null;

    /**
     * A powers of 2 value indicating the size of the bitmap
     */
    private static int calculateInSampleSize(final BitmapFactory.Options _opt, final int _reqWidth, final int _reqHeight)  {
        // Halves both sides while both remain at least twice the request, giving the largest power
        // of two that keeps the image at or above the requested size. Example: 4000x3000 with
        // request 500x500 goes to 2000x1500 (2), then 1000x750 (4), then stops because 750 < 1000,
        // returning 4.
        if (_opt.outWidth > 0 && _opt.outHeight > 0)
        {
            int width = _opt.outWidth;
            int height = _opt.outHeight;
            int inSampleSize = 1;
            while ( (width >= (_reqWidth * 2)) && (height >= (_reqHeight * 2)) )
            {
                width >>= 1;
                height >>= 1;
                inSampleSize <<= 1;
            }

            return inSampleSize;
        }

        // Header bounds were not read, so no downsampling is applied.
        return 1;
    }

    @Override
    protected Object doInBackground(Object[] _params)
    {
        Bitmap imgBitmap = null;

        // Values outside Thread's 1 to 10 range make setPriority throw.
        if (params.priority > 0)
            Thread.currentThread().setPriority(params.priority);

        if (params.source == null)  {
            Log.e("CSetImageVAsyn~~.java", "doInBackground(...) assert mSrcObject is NULL");
            return null;
        }

        // Runs only when at least one side is set and at least one side is not positive. If both
        // sides are set, both reset to 0, meaning full size. If exactly one side is set, a
        // positive side is copied to the other, so 0x300 becomes 300x300, while a single negative
        // side ends as 0x0.
        if ( (params.reqWidth != 0 || params.reqHeight != 0) && (params.reqWidth <= 0 || params.reqHeight <= 0) )  {
            if (params.reqWidth != 0 && params.reqHeight != 0)  {
                // invalid
                params.reqWidth = params.reqHeight = 0;
            } else  {
                if (params.reqWidth > 0)  {
                    params.reqHeight = params.reqWidth;
                } else  {
                    params.reqWidth = params.reqHeight;
                }
            }
        }

        if (params.source instanceof String)  {
            final String   imagePath = (String)params.source;
            // A 0x0 request means decode at full size.
            if (params.reqWidth == 0 && params.reqHeight == 0)  {
                imgBitmap = BitmapFactory.decodeFile(imagePath);
            } else  {
                String.format("Approximation to input value %dx%d", params.reqWidth, params.reqHeight);
                final BitmapFactory.Options opts = new BitmapFactory.Options();

                // Header Info
                {
                    // This pass reads only the header into outWidth and outHeight, without
                    // allocating pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, opts);
                }

                // Must be cleared, or the second decode would again return no bitmap.
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = calculateInSampleSize(opts, params.reqWidth, params.reqHeight);
                imgBitmap = BitmapFactory.decodeFile(imagePath, opts);
            }
        } else if (params.source instanceof byte[]) {
            final byte[]   imgBuf = (byte[])params.source;
            if (params.reqWidth == 0 && params.reqHeight == 0)  {
                imgBitmap = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
            } else  {
                String.format("Approximation to input value %dx%d", params.reqWidth, params.reqHeight);
                final BitmapFactory.Options opts = new BitmapFactory.Options();

                // Header Info
                {
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length, opts);
                }

                opts.inJustDecodeBounds = false;
                opts.inSampleSize = calculateInSampleSize(opts, params.reqWidth, params.reqHeight);
                imgBitmap = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length, opts);
            }
        } else  {
            // Returning null sends onPostExecute down the placeholder path.
            Log.e("CSetImageVAsyn~~.java", "doInBackground(...) mSrcObject is not string or byte[]");
            return null;
        }

        return imgBitmap;
    }

    @Override
    protected void onPostExecute(Object _result)  {
        Bitmap result = (Bitmap)_result;

        if (result == null)  {
            String.format("image decoding failure, default will be set");
        } else  {
            String.format("image decoding success, %dx%d", result.getWidth(), result.getHeight());
        }

        // Locking on the view orders this check-and-set against other tasks finishing on the same
        // view.
        synchronized (params.view)  {
            if (isCancelled())  {
                String.format("Task Cancelled");
                return;
            }

            // the view's tag under this key holds the task that may update it
            if (params.view.getTag(1728053248) != this)  {
                // Returning here also leaves the newer task's tag in place for it to use.
                return;
            }

            if (result != null && params.view != null)  {
                String.format("set background image WxH=%dx%d", result.getWidth(), result.getHeight());
                params.view.setImageBitmap(result);
            } else  {
                String.format("set background image to default");
                final ImageView _view       = params.view;
                final Object   _placeholder = params.placeholder;
                if (_view == null || _placeholder == null)  {
                    // no set
                } else  {
                    // Accepts a resource id, a URI string, a Bitmap, a Drawable or a Uri; any
                    // other type leaves the view unchanged.
                    if (_placeholder instanceof Integer)  {
                        _view.setImageResource(((Integer)_placeholder).intValue());
                    } else if (_placeholder instanceof String)  {
                        _view.setImageURI(Uri.parse((String)_placeholder));
                    } else if (_placeholder instanceof Bitmap)  {
                        _view.setImageBitmap((Bitmap)_placeholder);
                    } else if (_placeholder instanceof Drawable) {
                        _view.setImageDrawable((Drawable)_placeholder);
                    } else if (_placeholder instanceof Uri) {
                        _view.setImageURI((Uri)_placeholder);
                    }
                }
            }

            // Clearing the tag releases the view, so this task can no longer update it.
            params.view.setTag(1728053248, null);
        }
    }
}
