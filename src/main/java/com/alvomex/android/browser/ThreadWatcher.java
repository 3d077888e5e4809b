package com.alvomex.android.browser;

import com.alvomex.android.browser.database.DocumentLoader;

/**
 * Copies loader progress into the owner's progress bar until the download ends; runs on the UI
 * thread and posts itself again while the download runs, so it never blocks that thread.
 */
final class ThreadWatcher implements Runnable {
	final DlJmmContentViewCtrl owner;
	ThreadWatcher(DlJmmContentViewCtrl activity) {
		owner = activity;
	}

	public final void run() {
		int barprogressValue = 0;
		while (owner.running) {
			barprogressValue =DocumentLoader.getInstance().getProgress();
			if (owner.progressBar != null)
				if (owner.workerThread != null && owner.workerThread.isAlive()
						&& owner.url != null
						&& barprogressValue != 999999
						) {
					owner.progressBar.setProgress(barprogressValue);
				}
			System.out.println("-> mThreadWatcher BarprogressValue=" + barprogressValue);
			if (owner.workerThread != null && owner.workerThread.isAlive()
					&& owner.url != null
					&& barprogressValue != 999999
					) {
				System.out.println("->  Waiting mThreadWatcher BarprogressValue=" + barprogressValue);
				owner.handler.postDelayed(this, 500);
				break;
			} else {
				owner.running = false;
				break;
			}
		}
		System.out.println("->  End mThreadWatcher BarprogressValue=" + DocumentLoader.getInstance().getProgress());
	}
}
