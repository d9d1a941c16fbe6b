/*
 * Process-wide static map from key to Bitmap, shared by all callers; entries are never removed, so
 * it grows for the life of the process.
 */
package jp.torrario.utility;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImageCacheManager {
	private static HashMap<String, Bitmap> imageCache;
	
	static {
		imageCache = new HashMap<String, Bitmap>();
	}
	
	public static Bitmap getImage(String key) {
		// A key stored with a null bitmap also returns null, the same as an absent key.
		if (imageCache.containsKey(key)) {
			return imageCache.get(key);
		} else {
			return null;
		}
	}
	
	public static void putImage(String key, Bitmap bmp) {
		imageCache.put(key, bmp);
	}
}
