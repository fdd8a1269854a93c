/*
 * Produces a bitmap for one URL on a background thread, first trying a PNG file in the
 * application's image cache directory and only downloading and decoding when none is found. New
 * downloads are written back to that directory under a name built from the URL's last path segment
 * and the sample size, so one URL at two sample sizes gets two files. Each bitmap is handed to the
 * application through addBitmap. On the UI thread the image view is updated only while its tag
 * still equals this task's tag, so a view that has since been given another tag is not
 * overwritten.
 */
package k.k.zerob.nailzerob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.renrivel.common.image.AsyncGetImageByUrlTask;

// Loads an image from a URL, caching it as a PNG file in the application's image cache directory.
public class AsyncGetImageByUrlWithFileCacheTask extends AsyncGetImageByUrlTask {

	NailMovieApplication mApp = null;
	
	public AsyncGetImageByUrlWithFileCacheTask(Context context, ImageView image) {
		super(context, image);
	}
	public AsyncGetImageByUrlWithFileCacheTask(Context context, ImageView image, ProgressBar progress) {
		super(context, image, progress);
	}
	public AsyncGetImageByUrlWithFileCacheTask(Context context, ImageView image, ProgressBar progress, Integer sampleSize) {
		super(context, image, progress, sampleSize);
	}
	public AsyncGetImageByUrlWithFileCacheTask(Context context, ImageView image, Integer sampleSize) {
		super(context, image, sampleSize);
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {

		// Locking on the shared Context runs all such tasks for that context one at a time, so two
		// tasks never read and write the same cache file at once.
		synchronized (mContext) {
			InputStream istr = null;
	        try {
	        	mApp = NailMovieApplication.getInstance();
	        	
	        	Bitmap result = getBitmapFromCache(params[0]);
	        	if (result == null) {
	        		// Cancellation is checked only here, before the network is touched; once a
	        		// download starts it runs to the end.
	        		if (isCancelled()) return null;
	        	    URL url = new URL(params[0]);
	                istr = url.openStream();
	                BitmapFactory.Options opt = new BitmapFactory.Options();
	                // For example, a sample size of 4 decodes at a quarter of the width and
	                // height; 1 or less decodes full size.
	                if (this.mSampleSize > 1) {
	                    opt.inSampleSize = this.mSampleSize;
	                }
	                result = BitmapFactory.decodeStream(istr, null, opt);
	                istr.close();
	                
	                // decodeStream returns null for data it cannot read, and then nothing is
	                // written to the cache.
	                if (result != null) createCache(result, getFileNameFromUrl(params[0]));
	        	}

	        	mApp.addBitmap(result);
	        	
	        	mApp = null;
	        	
	        	return result;

	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return null;
	        } finally {
	        	if (istr != null) try { istr.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
		}
	}
	
    @Override
    protected void onPostExecute(Bitmap image) {
        // A differing tag means the view now belongs to another request, so its picture and
        // progress bar are left alone.
        if (this.mTag.equals(this.mImage.getTag())) {
            if (image != null) {
                this.mImage.setImageBitmap(image);
            } else {
            	// Clears any earlier picture so a failed load does not leave an unrelated image
            	// showing.
            	this.mImage.setImageDrawable(null);
            }
            if (this.mProgress != null) {
                this.mProgress.setVisibility(View.GONE);
            }
            this.mImage.setVisibility(View.VISIBLE);
        }
        
        // The callback runs whether or not the view still matched.
        if(this.mCallback != null){
        	this.mCallback.postExecute(image);
        }
    }
	
	private Bitmap getBitmapFromCache(String url) {
		String fileName = getFileNameFromUrl(url);
		Bitmap bitmap = null;
		
		if (fileName.contains("/")) {
			// a name with a slash is not a plain cache file name
        	bitmap = null;
        } else {
    		// decodeFile returns null for a file it cannot decode, which makes doInBackground fall
    		// back to the network.
    		if (new File(mApp.getImageCachePath() + fileName).exists()) {
    			bitmap = BitmapFactory.decodeFile(mApp.getImageCachePath() + fileName);
    		}
        }
		return bitmap;
	}
	
	private void createCache(Bitmap bitmap, String fileName) {
		try {
	        // Overwrites any file of that name; a failed write is only logged, and the bitmap is
	        // still returned to the caller.
	        FileOutputStream fs = new FileOutputStream(new File(mApp.getImageCachePath() + fileName)); 	
        	// PNG is lossless, so the quality argument has no effect on the output.
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
        	fs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Last path segment of the URL; with a sample size above 1 it is added before ".png"
	private String getFileNameFromUrl(String url) {
		// Backslashes become slashes first so both kinds of separator split the path. For example
		// "img/a.png" with sample size 2 gives "a_2.png", while "img/b.jpg" stays "b.jpg" and
		// shares one file across all sample sizes.
		url = url.replaceAll("\\\\", "/");
		int idx;
		String result = url;
		idx = url.lastIndexOf("/");
		if (idx >= 0) {
			result = url.substring(idx + 1);
		}
		
		if (this.mSampleSize > 1) {
			String s = ".png";
			idx = result.lastIndexOf(s);
			if (idx >= 0) {
				result = result.substring(0, idx) + "_" + this.mSampleSize.toString() + s;
			}
		}
		
		return result;
	}
}
