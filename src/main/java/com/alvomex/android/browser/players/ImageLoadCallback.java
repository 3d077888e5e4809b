/*
 * Receives a CellPanel's normal or focused bitmap and clears that image's pending flag. It then
 * reruns the panel's layout and alignment, has the container lay the cell out again, and posts
 * itself to the owner's handler to invalidate the view.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;

final class ImageLoadCallback implements ImageCallback, Runnable {
	final CellPanel owner;
	private boolean focused;

	ImageLoadCallback(CellPanel owner, boolean focused) {
		this.owner = owner;
		this.focused = focused;
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		if (focused) {
			owner.focusedImage = bitmap;
			owner.hasFocusedImage = false;
		} else {
			owner.image = bitmap;
			owner.hasImage = false;
		}
		owner.layoutContent();
		owner.alignContent();
		owner.container.layoutChild(owner.textX, owner.textY, owner.cellWidth,
				owner.container.cellHeight);
		owner.container.attributes.owner.handler.post(this);
	}

	@Override
	public final void run() {
		try {
			if (owner.view != null) {
				owner.view.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
