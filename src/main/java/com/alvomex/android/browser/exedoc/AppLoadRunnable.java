/*
 * Builds the document without info and loads its content through loadDocs. It then posts
 * AppStartRunnable to render the first page, pauses one second and dismisses the splash. Any
 * exception is printed and the activity finished.
 */
package com.alvomex.android.browser.exedoc;

final class AppLoadRunnable implements Runnable {
    final JmmAppContenActivity activity;

    AppLoadRunnable(JmmAppContenActivity activity) {
        this.activity = activity;
    }
    
    public final void run() {
        try {
            activity.docSource = new ExeDocument(activity, null);
            activity.loadDocs();
            // The render is queued before the pause, so it can run while this thread sleeps.
            activity.handler.post(new AppStartRunnable(this));
            try
            {
                //Wait 1 s
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            //remove splash
            activity.dismissSplash();
        }
        catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }
}
