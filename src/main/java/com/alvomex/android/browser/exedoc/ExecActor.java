/*
 * A document node that pairs a StyleContext with a CoordinateSet timeline and lazily builds one
 * Player for them. createPlayer picks the player class from the lowercased style key through
 * typeIds, refining some types by the "Player" and "FileName" attributes. Players reach the style,
 * timeline and canvas through getLayout, getInput and getStyles. release disposes the player
 * first, then the style and timeline, then the base node.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Hashtable;

import com.alvomex.android.browser.element.ElementNode;
import com.alvomex.android.browser.players.ImagePlayer;
import com.alvomex.android.browser.players.Player;
import com.alvomex.android.browser.players.TextPlayer;
import com.alvomex.android.browser.players.TextPlayer2;
import com.alvomex.android.browser.players.VideoPlayer;
import com.alvomex.android.browser.players.AudioVideoPlayer;
import com.alvomex.android.browser.players.ShapePlayer;
import com.alvomex.android.browser.players.TextInputPlayer;
import com.alvomex.android.browser.players.ValueTweenPlayer;
import com.alvomex.android.browser.players.AnimateMotionPlayer;
import com.alvomex.android.browser.players.SetPropertyPlayer;
import com.alvomex.android.browser.players.CellPanel2;
import com.alvomex.android.browser.players.DynamicMenuPlayer;

public final class ExecActor extends ElementNode implements ResourceProvider {

	/**
	 * Several shape names share code 4, and any key missing from this table gets a TextPlayer.
	 */
	private static final Hashtable typeIds = new Hashtable(15);

	static {
		typeIds.put("text", new Integer(1));
		typeIds.put("bitmaptext", new Integer(2));
		typeIds.put("image", new Integer(3));
		typeIds.put("roundrectangle", new Integer(4));
		typeIds.put("geoform", new Integer(4));
		typeIds.put("ellipse", new Integer(4));
		typeIds.put("rectangle", new Integer(4));
		typeIds.put("audio", new Integer(5));
		typeIds.put("video", new Integer(6));
		typeIds.put("var", new Integer(7));
		typeIds.put("dynamicmenu", new Integer(8));
		typeIds.put("animate", new Integer(9));
		typeIds.put("animatecolor", new Integer(10));
		typeIds.put("set", new Integer(12));
		typeIds.put("animatemotion", new Integer(11));
	}

	protected StyleContext style;
	protected CoordinateSet timeline;
	protected Player player;
	protected boolean ready = false;

	public ExecActor(ExeDocument owner) {
		super(owner, "ExecActor");
	}

	public final void setStyle(StyleContext style) {
		this.style = style;
	}

	public final void setTimeline(CoordinateSet timeline) {
		this.timeline = timeline;
	}

	/**
	 * The player is disposed while style and timeline are still set.
	 */
	public void release() {
		disposePlayer();
		if (style != null) {
			style.release();
			style = null;
		}
		if (timeline != null) {
			timeline.clearValues();
			timeline = null;
		}
		super.release();
	}

	public StyleContext getLayout() {
		return style;
	}

	public CoordinateSet getInput() {
		return timeline;
	}

	public CanvasHost getStyles() {
		return owner.canvas;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * Builds the player once and returns the same one afterwards. The style must be set
	 * beforehand, since its key and "Player" attribute are read for every type.
	 */
	protected final Player createPlayer() {
		if (player == null) {
			String PlayerStr = style.getAttribute("Player");
			String lname = style.key.toLowerCase();
			Integer typeCode = (Integer) typeIds.get(lname);
			if (typeCode != null) {
				switch (typeCode.intValue()) {
				case 2:
					player = new TextPlayer2(this);
					break;
				case 3:
					player = new ImagePlayer(this);
					break;
				case 8:
					// A "timedtext" menu creates no player, so this returns null and every later
					// call tries again.
					if (!PlayerStr.equals("timedtext")) {
						if (PlayerStr.equals("complexdynamicmenu")) {
							player = new CellPanel2(this);
						} else {
							player = new DynamicMenuPlayer(this);
						}
					}
					break;
				case 9:
				case 10:
					player = new ValueTweenPlayer(this);
					break;
				case 11:
					player = new AnimateMotionPlayer(this);
					break;
				case 12:
					player = new SetPropertyPlayer(this);
					break;
				case 1:
					player = new TextPlayer(this);
					break;
				case 5:
					player = new AudioVideoPlayer(this);
					break;
				case 6:
					String inputName = style.getAttribute("FileName");
					// Only an exact ".gif" or ".GIF" suffix matches; a mixed-case suffix such as
					// ".Gif" gets a VideoPlayer.
					if (inputName.endsWith(".gif") || inputName.endsWith(".GIF")) {// GIF video is shown by the image player
						player = new ImagePlayer(this);
					} else {
						player = new VideoPlayer(this);
					}
					break;
				case 4:
					player = new ShapePlayer(this);
					break;
				case 7:
					player = new TextInputPlayer(this);
					break;
				default:
					player = new TextPlayer(this);
					break;
				}
			} else {
				player = new TextPlayer(this);
			}
		}

		return player;
	}

	public final void ensurePlayer(){
		createPlayer();
	}
	
	/**
	 * Detaches only an attached player before releasing it, and clears the field so the next
	 * createPlayer builds a new one.
	 */
	protected final void disposePlayer() {
		if (player != null) {
			if (player.isAttached()) {
				player.detach();
			}
			player.release();
			player = null;
		}
	}
}
