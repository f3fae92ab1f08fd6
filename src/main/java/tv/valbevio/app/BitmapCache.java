/*
 * LRU cache of bitmaps by string key; maxKb caps total kilobytes, each entry weighing its byte
 * count divided by 1024.
 */
package tv.valbevio.app;

import android.graphics.Bitmap;
import android.util.LruCache;

final class BitmapCache extends LruCache<String, Bitmap> {
    @Override
    protected final int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

	protected BitmapCache(int maxKb) {
		super(maxKb);
	}
}
