/*
 * Counts down a clip's length for an AudioVideoPlayer; on finishing it stops the owner's
 * MediaPlayer and reports completion through onCompletion, ignoring ticks.
 */
package com.alvomex.android.browser.players;

import android.os.CountDownTimer;

final class ClipTimer extends CountDownTimer {

	final AudioVideoPlayer owner;
	
	ClipTimer(AudioVideoPlayer owner, long millisInFuture,	long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.owner = owner;
	}

	@Override
	public void onFinish() {
		// end of clip!
		owner.player.stop();
		owner.onCompletion(owner.player);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
