/*
 * Loads the document with the given id. It prepares the database, fetches the document info and
 * finishes the activity when there is none. Otherwise it shows any stored splash image, builds
 * docView and fills it from the info's path, starts display, and posts ContentStartRunnable to
 * render page 0. After a one-second wait it dismisses the splash.
 */
package com.alvomex.android.browser.exedoc;

import android.graphics.BitmapFactory;

import com.alvomex.android.browser.database.DocumentDatabase;
import com.alvomex.android.browser.database.DocumentLoader;
import com.alvomex.android.browser.database.JmmDocInfo;

final class ContentLoadRunnable implements Runnable {
    private final int docId;
    final JmmContenActivity activity;

    ContentLoadRunnable(JmmContenActivity activity, int docId) {
        this.activity = activity;
        this.docId = docId;
    }
    
    public final void run() {

        DocumentDatabase.getInstance().prepare();
        
        JmmDocInfo info = DocumentDatabase.getInstance().getDocument(docId);         
        
        if (info == null) {
            activity.finish();
        }
        else {
            
            try {
            	// Stored splash image bytes; null or empty data leaves the layout's default splash
            	// image.
            	final byte[] image_data = DocumentDatabase.getInstance().getBlobColumn(docId, "app_splash_data");
            	
        		if (image_data!=null && image_data.length>0) {
            		JmmContenActivity.setSplashIcon(activity, BitmapFactory.decodeByteArray(image_data, 0, image_data.length));
                }
            	// create document
                activity.docView = new ExeDocument(activity, info);
                // load the document content
                final DocumentLoader loader = DocumentLoader.getInstance();
                final String path = info.getPath();
                info.getTitle();
                // The content is loaded into docView before display starts and before the first
                // page render is queued.
                loader.loadDocument(path, activity.docView);
                activity.docView.startDisplay();
                
                // start it
            	activity.uiHandler.post(new ContentStartRunnable(this));
                try {
                    // The sleep holds whichever thread runs this. When the runnable is started
                    // from onCreate, that is the UI thread, so the queued render follows the
                    // splash dismissal.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //remove splash
                activity.dismissSplash();                
            }
            catch (Exception e) {
                // Any failure in decoding, loading or starting the document ends the activity;
                // onDestroy then dismisses the splash.
                e.printStackTrace();
                activity.finish();
            }                            
            
        }
    }
}
