package com.alvomex.android.browser;

import com.alvomex.android.browser.database.DocumentLoader;

/**
 * Shows the dialog whose id is the loader's current status, unless the screen is being left.
 */
final class DialogShower implements Runnable {
	final DlJmmContentViewCtrl owner;
	DialogShower(final DlJmmContentViewCtrl owner) {
		 this.owner = owner;
	}
	public final void run() {
		if (!owner.isFinishing())
			owner.showDialog(DocumentLoader.getInstance().getStatus());
	}
}
