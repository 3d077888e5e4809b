/*
 * Shows one image in an ImageView for an executing actor. Applying attributes with a null key
 * loads the bitmap named by FileName and maps the fit attribute to a scale mode, which updateImage
 * turns into a scale type and image. Bitmaps from the download worker arrive in onBitmapLoaded,
 * which posts a BitmapApplier to the owner's handler so the view is changed there.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alvomex.android.browser.exedoc.ExecActor;

public final class ImagePlayer extends BaseViewPlayer {
  /**
   * The index in this array is the scale mode; a fit value not listed here leaves mode 0, center.
   */
  private static final String[] SCALE_MODES = { "center", "repeating", "rescaling", "top-left" };

  Bitmap image;
  private int scaleMode = 0;

  public ImagePlayer(final ExecActor actor) {
    super(actor);
    playerView = new ImageView(attributes.owner.getActivity());
  }

  final void updateImage() {
    final Bitmap image = this.image;
    try {
      // A null bitmap, such as a failed download delivers, leaves the view showing what it had.
      if (image != null) {
        switch (scaleMode) {
        case 1:
          ((ImageView)playerView).setScaleType(ImageView.ScaleType.FIT_XY);
          final BitmapDrawable drawable = new BitmapDrawable(attributes.owner.getActivity().getResources(), this.image);
          drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
          ((ImageView)playerView).setImageDrawable(drawable);
          break;
        case 2:
          ((ImageView)playerView).setScaleType(ImageView.ScaleType.FIT_XY);
          break;
        case 3:
          ((ImageView)playerView).setScaleType(ImageView.ScaleType.FIT_START);
          break;
        default:
          ((ImageView)playerView).setScaleType(ImageView.ScaleType.CENTER);
          break;
        }
        if (scaleMode != 1) {
          ((ImageView)playerView).setImageBitmap(this.image);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("updateImage exception state = " + state + " " + (playerView == null) + " this:" + this);
    }
  }

  @Override
  public final boolean reset() {
    loading = false;
    if (image != null) {
      image = null;
      applyAttribute(null);
      refreshDisplay();
    }
    return true;
  }

  @Override
  public final void onBitmapLoaded(final Bitmap bitmap) {
    // Drops the bitmap when the player is no longer bound to an actor or has no handler to post
    // to.
    if (actor == null || attributes == null || attributes.owner.handler == null) {
      return;
    }
    attributes.owner.handler.post(new BitmapApplier(this, bitmap));
  }

  @Override
  protected final void applyAttribute(String key) {
    if (key == null) {
      image = loadImage(attributes.getString("FileName"));
      pivotMode = 10;
      final String value = attributes.getString("fit");
      int scaleMode = 0;
      // There is no break, so every entry is checked, but the names are distinct and at most one
      // matches; for example "rescaling" gives 2 and FIT_XY.
      for (int i = 0; i < SCALE_MODES.length; ++i) {
        if (SCALE_MODES[i].equals(value)) {
          scaleMode = i;
        }
      }
      this.scaleMode = scaleMode;
      updateImage();
    }
    super.applyAttribute(key);
  }

  @Override
  public final void release() {
    // Removes the shared cache entry for this player's file so the table does not keep the bitmap
    // after release.
    ImageCache.cache.remove(attributes.getString("FileName"));
    image = null;
    super.release();
  }

}
