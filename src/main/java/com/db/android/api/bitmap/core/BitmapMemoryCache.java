package com.db.android.api.bitmap.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.FileDescriptor;

/**
 * 内存缓存类 
 */
public class BitmapMemoryCache implements MemoryCache {
	private LruCache<String, Bitmap> lruCache;
    
	/**
	 * maxkb is the bound handed to the sized cache. It must use the same unit that
	 * BitmapSizedCache.sizeOf reports.
	 */
	public BitmapMemoryCache(final int maxkb) {
    	lruCache = new BitmapSizedCache(maxkb);
    }
	
	private BitmapMemoryCache() {
	}
	
    /** 
     * put a bitmap into cache
     */
	@Override
	public final void put(String key, Bitmap bitmap){
		lruCache.put(key, bitmap);
    }

    /** 
     * get a bitmap from cache
     */
    @Override
	public final Bitmap get(String key) {
    	return lruCache.get(key); 
    } 
    
    
    @Override
	public final void evictAll() {
		lruCache.evictAll();
	}

	/**
	 * The removed bitmap is recycled, so any view still drawing it must be given another bitmap
	 * first.
	 */
	@Override
	public final void remove(String key) {
		final Bitmap bi = lruCache.remove(key);

		// Recycle the removed bitmap unless it is already recycled
		if (bi != null && !bi.isRecycled()) {
			bi.recycle();
		}
		
	}

	/**
	 * Decodes in two passes. The first reads only the dimensions, and the second decodes scaled
	 * down by inSampleSize.
	 */
	private static Bitmap decodeSampledResource(Resources res, int resourceId,
		final int reqWidth, final int reqHeight) {
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeResource(res, resourceId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeResource(res, resourceId, options);
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}
	}
	
	private static Bitmap decodeSampledFileDescriptor(FileDescriptor descriptor,
		final int reqWidth, final int reqHeight) {
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeFileDescriptor(descriptor, null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFileDescriptor(descriptor, null, options);
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}
	}
	
	public static Bitmap decodeSampledByteArray(byte[] data, int offset, int length,
			final int reqWidth, final int reqHeight) {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			BitmapFactory.decodeByteArray(data, offset, length, options);
	
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			 return BitmapFactory.decodeByteArray(data, offset, length, options);
	}

	/**
	 * Example: 2000x1000 requested as 400x300. Width is larger, so round(1000/300) = 3. Then
	 * 2,000,000 / 9 = 222,222 stays under the 240,000 cap, giving 3.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image(=larger inSampleSize).
			final float totalPixels = width * height;
			// Anything more than two times the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Example: 4000x500 requested as 400x300 starts at 2. 2,000,000 / 4 = 500,000 exceeds
			// 240,000, so the size rises to 3, giving 222,222.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

}
