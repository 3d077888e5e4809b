package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import com.alvomex.android.browser.exedoc.CanvasHost;
import com.alvomex.android.browser.exedoc.ExeCanvas;
import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.ResourceProvider;

/**
 * A scrolling sub-canvas: the players of a FLOW_/SCROLL_/NAV_ element's children are attached to
 * it instead of the root canvas, and are laid out in a row or column.
 */
public final class ValueBindingPlayer extends BaseViewPlayer implements CanvasHost {

	private final ExeDocument document;
	private final int layers;
	/** background image, may be null */
	private final String fileName;
	/** attached child players */
	private final Vector children = new Vector(4);
	/** the view the children are added to */
	private final LinearLayout content;

	public ValueBindingPlayer(ExeDocument document, ResourceProvider binding, int orientation,
			int layers, String info, String fileName) {
		super(binding);
		this.document = document;
		this.layers = layers;
		this.fileName = fileName;

		// orientation: 1 vertical, 2 horizontal, 0 none
		content = new LinearLayout(document.getActivity());
		// Orientation 0 stacks the children vertically without scrolling.
		content.setOrientation(orientation == 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		if (orientation == 1) {
			ScrollView scrollView = new ScrollView(document.getActivity());
			scrollView.addView(content);
			// The scroll view becomes the player view, while the children go into content inside
			// it.
			playerView = scrollView;
		} else if (orientation == 2) {
			HorizontalScrollView scrollView = new HorizontalScrollView(document.getActivity());
			scrollView.addView(content);
			playerView = scrollView;
		} else {
			playerView = content;
		}
	}

	/**
	 * The binding has no style, so only the background image is applied.
	 */
	@Override
	protected final void applyAttribute(String name) {
		if (name == null && fileName != null) {
			// The packaged name loses one "/", "Res/" or "resource:/" prefix, as for the canvas.
			String path = fileName.startsWith("/") ? fileName.substring(1)
					: fileName.startsWith("Res/") ? fileName.substring(4)
					: fileName.startsWith("resource:/") ? fileName.substring(10) : fileName;
			// A stored document has its Res/ files rewritten to resource ids; other names stay asset names.
			byte[] stored = null;
			// The stored lookup uses the unstripped name. A non-numeric name throws
			// NumberFormatException and leaves stored null, so the asset path is used.
			try {
				stored = document.hasDatabase() ? ExeDocument.loadBytes(Integer.parseInt(fileName)) : null;
			} catch (NumberFormatException e) {
			}
			// If stored bytes exist but cannot be decoded, background is null and the asset path
			// is not tried.
			Bitmap background = stored != null ? BitmapFactory.decodeByteArray(stored, 0, stored.length) : document.loadBitmap(path);
			// A missing image leaves the view's current background in place.
			if (background != null) {
				playerView.setBackgroundDrawable(new BitmapDrawable(document.getActivity().getResources(), background));
			}
		}
	}

	/**
	 * Focus leaves the element.
	 */
	public final void checkWaiting() {
	}

	/**
	 * Focus enters the element; the bound view is never a page of its own.
	 */
	public final boolean isTerminal() {
		return false;
	}

	@Override
	public final boolean isActive() {
		return false;
	}

	@Override
	public final ExeCanvas getCanvas() {
		// Children share the document's root canvas.
		return document.canvas;
	}

	@Override
	public final int[] getBounds() {
		// The bounds are the binding's input values.
		return actor.getInput().getValues();
	}

	@Override
	public final int getSize() {
		return layers;
	}

	@Override
	public final int getCount() {
		return children.size();
	}

	/**
	 * Redraws the given region.
	 */
	@Override
	public final void setBounds(int x, int y, int w, int h) {
		content.invalidate();
	}

	@Override
	public final void setIndex(int index) {
	}

	@Override
	public final void setState(int i) {
	}

	/**
	 * Removes the player, as ExeCanvas does.
	 */
	@Override
	public final void removePlayer(Player player, int x, int y, int state, int properties) {
		// The coordinates, state and properties are ignored here.
		children.removeElement(player);
	}

	/**
	 * Answers whether the player is attached here.
	 */
	@Override
	public final boolean containsPlayer(Player player) {
		return children.contains(player);
	}

	@Override
	public final void addGroup(BaseViewPlayer group, int properties) {
		if (group != null) {
			// Re-adding a group keeps its place, and attachTo gets its current index.
			if (!children.contains(group)) {
				children.addElement(group);
			}
			group.attachTo(this, properties, children.indexOf(group));
		}
	}

	@Override
	public final View getView() {
		return content;
	}
}
