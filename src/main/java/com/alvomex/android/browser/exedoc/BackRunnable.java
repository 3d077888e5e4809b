/*
 * Rewinds an ExeDocument by one history step when posted by scheduleBack: it pops the newest
 * entry, restarts the timing tree at that entry's summed delay, and then reverses the page flip
 * that scheduleBack began, even when history was empty.
 */
package com.alvomex.android.browser.exedoc;

final class BackRunnable implements Runnable {
   final ExeDocument owner;

   BackRunnable(ExeDocument document) {
      this.owner = document;
   }

   @Override
   public final void run() {
      try {
         // Return to the most recent history entry
         if(!this.owner.history.isEmpty()) {
            this.owner.canvas.player = null;
            ExeElement entry = (ExeElement)this.owner.history.lastElement();
            int duration = entry.sumDelay(0);
            // exclusiveNodes is filled from this entry before rendering and emptied right after
            // it.
            this.owner.collectExclusives(entry);
            this.owner.history.removeElementAt(this.owner.history.size() - 1);
            if(this.owner.history.isEmpty()) {
               ;
            }

            this.owner.updateRoot();
            this.owner.renderPage(duration);
            this.owner.exclusiveNodes.removeAllElements();
         }

         this.owner.rotate(false, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
