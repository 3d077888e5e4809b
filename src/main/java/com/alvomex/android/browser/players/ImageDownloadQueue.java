package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Single background worker that downloads queued image URLs in order and hands each result to its
 * callback; urls and callbacks are parallel and must stay the same length.
 */
final class ImageDownloadQueue implements Runnable {
    protected Vector urls = new Vector();
    protected Vector callbacks = new Vector();
    protected boolean running = false;

    /**
     * If the worker exists it may be waiting, so it is woken; otherwise one thread is started.
     */
    protected final void ensureRunning() {
    	if(running){
    		synchronized (this) {
                notifyAll();
            }
    	} else {
    		running = true;
            new Thread(this).start();
    	}
    }

    /**
     * Clearing running and waking the worker makes its outer loop exit; pending entries are
     * dropped so no callback fires for them.
     */
    protected final void cancelAll() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
        urls.removeAllElements();
        callbacks.removeAllElements();
    }
    
    @Override
    public final void run() {
        try {
            InputStream is = null;
            HttpURLConnection con = null;
            Bitmap result = null;
            
            String urlStr = null;
            String urlLoad = null;
            ImageCallback cb = null;
            
            while (running) {
                // Each pair is taken from the head and removed before fetching, so a failed
                // download never blocks the rest of the queue. A url is added before its
                // callback, so a counted callback has its url; a worker cancelled during a
                // download may still run beside a new one, so the pair is taken under the lock.
                while (callbacks.size() > 0) {
                    synchronized(this){
                        if (callbacks.size() == 0)
                            break;
                        urlStr = (String)urls.elementAt(0);
                        cb = (ImageCallback)callbacks.elementAt(0);
                        urls.removeElementAt(0);
                        callbacks.removeElementAt(0);
                    }
                    is = null;
                    con = null;
                    result = null;
                    try{
                        System.out.println("ImgDlTask "+urlStr);
                        URLConnection ucon = new URL(urlStr).openConnection();
                        if(!(ucon instanceof HttpURLConnection)){
                            throw new IOException("Not an HTTP connection");
                        }
                        
                        con = (HttpURLConnection)ucon;
                        con.connect();  
                        
                        // follow a single redirect
                        int response = con.getResponseCode();  
                        if(response != HttpURLConnection.HTTP_OK){  
                            // Only one 301 or 302 hop is followed; a second redirect leaves
                            // response non-OK and the item yields null.
                            if(response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP){
                                             
                                urlLoad = con.getHeaderField("Location");  
                                // The bitmap is cached under the final location, not the requested
                                // URL.
                                urlStr = urlLoad;
                                    
                                // The first connection is closed before it is replaced; the last
                                // one is closed in finally.
                                con.disconnect();
                                con = (HttpURLConnection)new URL(urlLoad).openConnection();
                                response = con.getResponseCode();  
                                
                            } else {
                                urlLoad = urlStr;
                            }
                        } else {
                        	urlLoad = urlStr;
                        }
                        
                        if(response == HttpURLConnection.HTTP_OK){
                        	is = con.getInputStream();
                        	result = BitmapFactory.decodeStream(is);
                        } else {
                        	is = null;
                        	result = null;
                        }
                        if(result != null){
                            ImageCache.cache.put(urlLoad,result);
                        }
                    }catch(Exception e){
                        System.out.println("Load URL image "+urlStr);
                        e.printStackTrace();
                    } finally {
                    	try{
                            if(is != null)is.close();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
	                    try{
                            if(con != null)con.disconnect();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Called even on failure, with null, so the caller always hears back once per
                    // queued URL.
                    cb.onBitmapLoaded(result);
                }

                synchronized(this){
                    // Sleeps until ensureRunning or cancelAll notifies, unless a request came or
                    // cancelAll ran since the queue was last seen; an interrupt ends the thread
                    // through the outer catch.
                    if (running && callbacks.size() == 0)
                        wait();
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }
}
