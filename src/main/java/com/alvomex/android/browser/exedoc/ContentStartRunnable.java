/*
 * Renders page 0 of the document built by the ContentLoadRunnable that posted it. Failures are
 * printed, not rethrown.
 */
package com.alvomex.android.browser.exedoc;

final class ContentStartRunnable implements Runnable {
    final ContentLoadRunnable loader;
    ContentStartRunnable(ContentLoadRunnable loader) {
        this.loader = loader;
    }
    public final void run() {
        try {
        	loader.activity.docView.renderPage(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
