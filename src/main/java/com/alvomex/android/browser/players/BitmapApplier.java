/*
 * Applies a downloaded bitmap to an ImagePlayer when posted to the owner's handler: clears the
 * loading flag, stores the bitmap, updates the view and redraws.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;

final class BitmapApplier implements Runnable {
  final ImagePlayer player;
  private final Bitmap bitmap;

  BitmapApplier(final ImagePlayer player, final Bitmap bitmap) {
    this.player = player;
    this.bitmap = bitmap;
  }

  @Override
  public final void run() {
    player.loading = false;
    player.image = bitmap;
    player.updateImage();
    player.refreshDisplay();
  }
}
