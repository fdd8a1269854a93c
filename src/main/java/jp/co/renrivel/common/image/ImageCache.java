/*
 * Keeps a process-wide, URL-keyed map of soft references to decoded bitmaps, so memory pressure
 * can reclaim them.
 */
package jp.co.renrivel.common.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	
	public static Bitmap getImage(String url){
		SoftReference<Bitmap> ref = cache.get(url);
		Bitmap bmp = null;
		if(ref != null){
			if(ref.get() != null && ref.get().isRecycled() != true){
				bmp = ref.get();
			}else{
				cache.remove(url);
				// The entry was just removed, so this second lookup always returns null.
				bmp = ImageCache.getImage(url);
			}
		}
		return bmp;
	}
	public static void setImage(String url, Bitmap image){
		cache.put(url,  new SoftReference<Bitmap>(image));
	}
	public static void clearCache(){
		cache.clear();
	}
}
