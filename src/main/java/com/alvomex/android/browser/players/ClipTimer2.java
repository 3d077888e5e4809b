package com.alvomex.android.browser.players;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.VideoView;

/**
 * One-shot timer whose interval equals its total, so onFinish ends the clip and onTick does
 * nothing.
 */
final class ClipTimer2 extends CountDownTimer {
	final VideoPlayer videoPlayer;
	private final MediaPlayer mediaPlayer;

	ClipTimer2(VideoPlayer p, long total, long period, MediaPlayer mediaPlayer2)
	{
		super(total, period);
		videoPlayer = p;
		mediaPlayer = mediaPlayer2;
	}

	@Override
	public void onFinish() {
		((VideoView)videoPlayer.playerView).stopPlayback();
		// Reports completion as if the video ended, finishing the player if it is still running.
		videoPlayer.onCompletion(mediaPlayer);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
