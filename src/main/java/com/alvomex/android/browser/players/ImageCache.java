/*
 * Keeps decoded bitmaps in one static table keyed by path or URL and shared by all players. Local
 * files are decoded on the calling thread. Remote images are queued on a lazily created download
 * worker that calls back later. clearCache empties the table and stops the worker's queue.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Hashtable;

public final class ImageCache {
    protected static Hashtable cache = new Hashtable(4);
    private static ImageDownloadQueue downloader;

    public static Bitmap loadCachedImage(String imageUrl) {
        Bitmap bmp = null;
        System.out.println("Load Image="+imageUrl);
        try{
            bmp = (Bitmap)cache.get(imageUrl);
            if (bmp == null) {
                // A file that fails to decode yields null and is not cached, so the next call
                // tries it again.
                bmp = BitmapFactory.decodeFile(imageUrl);
                if(bmp != null){
	                cache.put(imageUrl, bmp);
	            }
            }
        }catch(Exception e){e.printStackTrace();}
        return bmp;
    }

    protected static final Bitmap loadImageAsync(String url,
            ImageCallback callback) 
    {
        Bitmap cached = (Bitmap)cache.get(url);
        if (cached == null) {
            if (downloader == null)
                downloader = new ImageDownloadQueue();
            // The url goes in before its callback because the worker counts callbacks to decide
            // that a pair is ready.
            downloader.urls.addElement(url);
            downloader.callbacks.addElement(callback);
            downloader.ensureRunning();
        } else
            callback.onBitmapLoaded(cached);

        return cached;
    }

    public static void clearCache() {
        cache.clear();
        if (downloader != null)
            downloader.cancelAll();
    }
}
