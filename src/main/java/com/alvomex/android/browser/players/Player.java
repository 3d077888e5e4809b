package com.alvomex.android.browser.players;

import android.graphics.Bitmap;

import java.util.Vector;

import com.alvomex.android.browser.exedoc.ExeElement;
import com.alvomex.android.browser.exedoc.Playable;
import com.alvomex.android.browser.exedoc.ResourceProvider;
import com.alvomex.android.browser.exedoc.StyleContext;

/**
 * Base of every player. Keeps the actor, its style and the owning element, and the life-cycle
 * state the owning element drives: 5 new or released, 6 ready, 1 prepared, 2 playing, 4 held,
 * 0 destroyed.
 */
public abstract class Player implements Playable, ImageCallback {

	/** load resources packaged with the document instead of plain file paths */
	public static boolean useDocResources = true;

	/** the actor (or binding) this player shows */
	protected ResourceProvider actor;
	/** the actor's style */
	protected StyleContext attributes;
	/** the owning timing element */
	protected ExeElement parent;
	/**
	 * The state starts at 5 (new). release sets it back to 5, and destroy sets it to 0.
	 */
	protected int state = 5;
	protected boolean prepared;
	/** an asynchronous image request is in flight */
	protected boolean loading;
	/** a refresh is pending */
	protected boolean needsUpdate;
	/** subscriber lists to leave on release */
	private Vector subscriptions;

	protected Player(ResourceProvider provider) {
		actor = provider;
		attributes = provider.getLayout();
	}

	public void cleanup() {
		state = 6;
	}

	public void suspend() {
		state = 6;
	}

	public void prepare() {
		prepared = true;
		state = 1;
		// A null name reapplies every attribute.
		applyAttribute(null);
	}

	public void start() {
	}

	public void setOwner(ExeElement element) {
		parent = element;
	}

	public void advance(int duration, long offset) {
		state = 2;
	}

	public void pause() {
		state = 4;
	}

	public void resume() {
		state = 2;
	}

	public void stopPlayer() {
	}

	public void seek(long t) {
	}

	/**
	 * Takes the player off screen, which also applies an animation's fill.
	 */
	public void destroy() {
		stopPlayer();
		// detach runs only while prepared, so destroying twice, or before prepare, applies no
		// fill.
		if (isAttached()) {
			detach();
		}
		state = 0;
	}

	public void detach() {
		prepared = false;
	}

	public void release() {
		// This takes the player out of every list recorded by setItems, so those lists no longer
		// hold it.
		if (subscriptions != null) {
			for (int i = 0; i < subscriptions.size(); i++) {
				((Vector) subscriptions.elementAt(i)).removeElement(this);
			}
			subscriptions = null;
		}
		parent = null;
		attributes = null;
		actor = null;
		state = 5;
	}

	public boolean isAttached() {
		return prepared;
	}

	protected boolean isPrepared() {
		return prepared;
	}

	public boolean isInteractive() {
		return false;
	}

	/**
	 * A blocking player ends its element itself; the element schedules no end timer.
	 */
	public boolean isBlocking() {
		// Only a player with audio can block. The base has no audio, so it never blocks unless
		// hasAudio is overridden.
		return hasAudio() && isPlayable();
	}

	public boolean hasAudio() {
		return false;
	}

	public boolean isPlayable() {
		return true;
	}

	public boolean isScrollable() {
		// This is true only for a ScrollableList that also reports it is scrolling.
		return this instanceof ScrollableList && ((ScrollableList) this).isScrolling();
	}

	public boolean isLooping() {
		return false;
	}

	public void setTouchMode(int mode) {
	}

	/**
	 * A null name means reapply everything.
	 */
	protected void applyAttribute(String name) {
	}

	protected void applyValue(String attribute, String target, float value) {
	}

	protected void applyPosition(float[] positions) {
	}

	/**
	 * All attributes are reapplied, and the pending refresh is cleared.
	 */
	public boolean reset() {
		applyAttribute(null);
		needsUpdate = false;
		return true;
	}

	public void onAttach() {
	}

	public ResourceProvider getElement() {
		return actor;
	}

	/**
	 * Something this player reads has changed; false unsubscribes.
	 */
	public boolean tryStart() {
		needsUpdate = true;
		// The base reset always returns true, so the player stays subscribed unless a subclass
		// returns false.
		return reset();
	}

	public void cancel() {
	}

	public void setItems(Vector items) {
		(subscriptions == null ? subscriptions = new Vector(2) : subscriptions).addElement(items);
	}

	public void onBitmapLoaded(Bitmap bitmap) {
	}
}
