package com.alvomex.android.browser;

import com.alvomex.android.browser.database.DocumentLoader;

/**
 * Copies loader progress into the owner's progress bar until the download ends; runs on the UI
 * thread and blocks it while waiting.
 */
final class ThreadWatcher implements Runnable {
	final DlJmmContentViewCtrl owner;
	ThreadWatcher(DlJmmContentViewCtrl mObject) {
		owner = mObject;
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
				try {
					synchronized (DocumentLoader.LOCK) {
						System.out.println("->  Waiting mThreadWatcher BarprogressValue=" + barprogressValue);
						// Released by the notifyAll in DlJmmContentViewCtrl.run; running is read under the
						// lock so that last notify cannot pass before the wait.
						if (owner.running)
							DocumentLoader.LOCK.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				owner.running = false;
				break;
			}
		}
		System.out.println("->  End mThreadWatcher BarprogressValue=" + DocumentLoader.getInstance().getProgress());
	}
}
