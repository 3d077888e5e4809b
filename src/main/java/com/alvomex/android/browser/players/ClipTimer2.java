/*
 * Ends a video clip after a fixed time: when the countdown finishes it stops the player's video
 * view and then runs the player's completion handling, as if the media had ended.
 */
package com.alvomex.android.browser.players;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.VideoView;

final class ClipTimer2 extends CountDownTimer {
	final VideoPlayer videoPlayer;
	private final MediaPlayer mediaPlayer;

	ClipTimer2(VideoPlayer videoPlayer, long total, long period, MediaPlayer mediaPlayer)
	{
		super(total, period);
		this.videoPlayer = videoPlayer;
		this.mediaPlayer = mediaPlayer;
	}

	@Override
	public void onFinish() {
		((VideoView)videoPlayer.playerView).stopPlayback();
		videoPlayer.onCompletion(mediaPlayer);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
