/*
 * Downloads one image per task from a URL, decodes it in the background, and shows it in an
 * ImageView once done. Decoded bitmaps go through the shared ImageCache, so a URL already held
 * there skips the network. The view's tag is captured when the task is built and compared again
 * after decoding, so a view re-tagged in the meantime is left untouched. An optional ProgressBar
 * is hidden and an optional callback receives the bitmap after the view is updated.
 */
package jp.co.renrivel.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AsyncGetImageByUrlTask extends AsyncTask<String, Void, Bitmap> {
	protected Context mContext;
	protected ImageView mImage;
	protected String mTag;
	/**
	 * Optional; when set it is called after every run, even when the view was not updated.
	 */
	protected AsyncGetImageByUrlTaskCallback mCallback = null;
	protected ProgressBar mProgress = null;
	/**
	 * Values above 1 are passed to the decoder as its sample size; 1 or less decodes at full size.
	 */
	protected Integer mSampleSize = 1;
	
	public AsyncGetImageByUrlTask(Context context, ImageView image){
		mContext = context;
		mImage = image;
		// The view must already carry a non-null tag, or this call throws.
		mTag = mImage.getTag().toString();
	}
	public AsyncGetImageByUrlTask(Context context, ImageView image, ProgressBar progress){
		mContext = context;
		mImage = image;
		mTag = mImage.getTag().toString();
		mProgress = progress;
	}
	public AsyncGetImageByUrlTask(Context context, ImageView image, ProgressBar progress, Integer sampleSize){
		mContext = context;
		mImage = image;
		mTag = mImage.getTag().toString();
		mProgress = progress;
		mSampleSize = sampleSize;
	}
	public AsyncGetImageByUrlTask(Context context, ImageView image, Integer sampleSize){
		mContext = context;
		mImage = image;
		mTag = mImage.getTag().toString();
		mSampleSize = sampleSize;
	}
	/**
	 * Returns the task itself so it can be chained before execute().
	 */
	public AsyncGetImageByUrlTask setCallback(AsyncGetImageByUrlTaskCallback callback){
		mCallback = callback;
		return this;
	}
	@Override
	protected Bitmap doInBackground(String ... url) {
		// Locks on the shared Context, so tasks built with the same Context download one at a
		// time.
		synchronized (mContext){
			Bitmap image = null;
			InputStream is = null;
			try {
				// A cache hit returns at once, before the cancellation check and without opening a
				// connection.
				image = ImageCache.getImage(url[0]);
				if(image != null){
					return image;
				}
				if(!this.isCancelled()){
					URL imageUrl = new URL(url[0]);
					is = imageUrl.openStream();
					BitmapFactory.Options op = new BitmapFactory.Options();
					// For example, 4 makes the decoder return an image a quarter as wide and a
					// quarter as high as the source.
					if(1 < mSampleSize) op.inSampleSize	= mSampleSize;
					image = BitmapFactory.decodeStream(is, null, op);
					is.close();
					// The result is cached even when decoding returned null; ImageCache drops such
					// an entry on its next lookup.
					ImageCache.setImage(url[0], image);
					return image;
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if(is != null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
	@Override
    protected void onPostExecute(Bitmap result) {
		// A tag that changed since construction means the view now shows something else, so only
		// the callback runs.
		if(mTag.equals(mImage.getTag())){
			if(result != null) {
				mImage.setImageBitmap(result);
			} else {
				// A failed load clears the view rather than keeping the previous image.
				mImage.setImageDrawable(null);
			}
			if(mProgress != null) mProgress.setVisibility(View.GONE);
			mImage.setVisibility(View.VISIBLE);
		}
		if(mCallback != null) mCallback.postExecute(result);
	}
	public static interface AsyncGetImageByUrlTaskCallback {
		public void postExecute(Bitmap result);
	}
}
