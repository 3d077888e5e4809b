/*
 * Renders page 0 of the document built by AppLoadRunnable. Exceptions are printed and not
 * rethrown, so the posting handler carries on.
 */
package com.alvomex.android.browser.exedoc;

final class AppStartRunnable implements Runnable {
    final AppLoadRunnable loader;
    AppStartRunnable(AppLoadRunnable loader) {
        this.loader = loader;
    }
    public final void run() {
        try {
            loader.activity.docSource.renderPage(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
