/*
 * Plays an actor's video in a video view, takes the source from the FileName attribute, and can
 * limit playback to a clip between clipbegin and clipend. applyAttribute sets the source, either
 * as a URI or by copying a packed entry to a cache file. The view's prepared callback then seeks
 * and starts playback; for a clip it also starts a timer whose finish stops the view and calls
 * onCompletion. advance, stopPlayer, release and onPrepared each cancel the shared clip timer
 * before they replace or drop it.
 */
package com.alvomex.android.browser.players;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.widget.VideoView;

import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.ExecActor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class VideoPlayer extends BaseViewPlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private String sourcePath;
	private CountDownTimer clipTimer;

	public VideoPlayer(ExecActor actor) {
		super(actor);
		playerView = new VideoView(attributes.owner.getActivity());
	}

	/**
	 * Cancels any running clip and reruns the start logic with no media player; that logic only
	 * starts the view when it is not already playing.
	 */
	@Override
	public final void advance(int duration, long offset) {
		if(playerView != null) {
			if(clipTimer != null) {
				clipTimer.cancel();
				clipTimer = null;
			}
			onPrepared(null);
		}
		super.advance(duration, offset);
	}
	
	@Override
	public final void stopPlayer() {		
		// Cancels the clip, stops playback and resets the container to the actor's bounds before
		// the base stop; any exception in these steps is ignored, as in resume and pause.
		try {
			if(clipTimer != null) {
				clipTimer.cancel();
				clipTimer = null;
			}
			((VideoView)playerView).stopPlayback();
			// Reset the layout bounds to the current screen bounds
            int bounds[] = actor.getInput().getValues();
            container.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
			super.stopPlayer();
		} catch(Exception e) {
		}
	}

	@Override
	public final void resume()
	{
		try {
			super.resume();
			((VideoView)playerView).start();
		} catch(Exception e) {
		}
	}

	@Override
	public final void pause()
	{
		try {
			super.pause();
			((VideoView)playerView).pause();
		} catch(Exception e) {
		}
	}

	@Override
	public final boolean hasAudio() {
		return true;
	}

	@Override
	protected final void applyAttribute(String name) {
		if(name == null) {
			String sourceTag = attributes.getString("FileName");
			try {
				String entryName = null;
				byte[] content = null;
				synchronized (this) {
					((VideoView)playerView).setOnCompletionListener(this);
					((VideoView)playerView).setOnPreparedListener(this);
					if (sourceTag.startsWith("Res/")) {
						sourceTag = attributes.owner.resolvePath(sourceTag);
					}
					// The capture source is left unresolved, and this method sets no URI for it.
					boolean capture = sourceTag.equals("{$capture://video}");
					if(!capture) {
						sourceTag = attributes.resolveExpression(sourceTag, this, null);
					}
					// A resource source plays from the app's raw resources, named by the text
					// between the first slash and the last dot: "resource:/intro.mp4" becomes
					// raw/intro.
					if (capture || sourceTag.startsWith("resource:/")) {
						if( !capture ) {
							Uri fileUri = Uri.parse("android.resource://" + attributes.owner.getActivity().getPackageName() +
									"/raw/" +
									sourceTag.substring(sourceTag.indexOf('/') + 1, sourceTag.lastIndexOf('.')));
							((VideoView)playerView).setVideoURI(fileUri);
						}
					} else {
						int schemeIndex = sourceTag.indexOf("://");

						// With no scheme, the tag is evaluated as a packed resource number; -1
						// means none and leaves the source unset.
						if (schemeIndex == -1) {
							int resId = attributes.evaluateInt(sourceTag, this);
							if (resId != -1) {
								// the packed entry holds a name and length-prefixed data, played from a file below
								byte[] buf = ExeDocument.loadBytes(resId);
								ByteArrayInputStream bais = new ByteArrayInputStream(
										buf);
								DataInputStream dis = new DataInputStream(bais);
								entryName = dis.readUTF();
								content = new byte[dis.readInt()];
								dis.readFully(content);
								dis.close();
								bais.close();
							}
						} else {
							sourcePath = sourceTag;
							((VideoView)playerView).setVideoURI(Uri.parse(sourcePath));
						}
					}
				}
				if (content != null) {
					// The video view needs a file, so the entry's data is copied to a
					// world-readable cache file named after the entry.
					File fout = File.createTempFile("video_", "_" + new File(entryName).getName(), attributes.owner.getActivity().getCacheDir());
					fout.deleteOnExit();
					fout.setReadable(true, false);
					FileOutputStream out = new FileOutputStream(fout);
					out.write(content);
					out.close();
					((VideoView)playerView).setVideoPath(fout.getPath());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void detach() {
		// Stopping first cancels the clip timer and restores the container bounds before the base
		// detach.
		stopPlayer();
		super.detach();
	}

	@Override
	public final void release()
	{
		if(clipTimer != null) {
			clipTimer.cancel();
			clipTimer = null;
		}
		super.release();
	}

	@Override
	public final synchronized void onCompletion(MediaPlayer mp) {
		// Called by the view when the media ends, or by the clip timer; it only asks the parent to
		// redraw while the parent is playing.
		if( parent != null && parent.isPlaying() ) { // Need to finish
			parent.requestRedraw();
		}
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		if( parent != null && parent.isPlaying() ) {
			if( !((VideoView)playerView).isPlaying() ) {
				int beginPosition, endPosition;
				
				// determine the starting position and clip duration 
				beginPosition = attributes.getInt("clipbegin");
				// Zero, negative and Integer.MAX_VALUE mean unset; the view seeks, as mp is null
				// when called from advance.
				if(beginPosition > 0 && beginPosition != Integer.MAX_VALUE) {
					((VideoView)playerView).seekTo(beginPosition);
				} else {
					beginPosition = 0;
				}
				endPosition = attributes.getInt("clipend");
				if(endPosition > 0 && endPosition != Integer.MAX_VALUE) {
					// The timer's total and its tick period are both the clip length, so clipbegin
					// 2000 and clipend 5000 give a 3000 ms timer.
					int duration = endPosition - beginPosition;
					if(clipTimer != null) {
						clipTimer.cancel();
						clipTimer = null;
					}
					// The view's own completion listener is removed, so the clip's end comes only
					// from the timer's finish.
					clipTimer = new ClipTimer2(VideoPlayer.this, duration, duration, mp);
					((VideoView)playerView).setOnCompletionListener(null);
					((VideoView)playerView).start();
					clipTimer.start();
					parent.onResume(); // start the timer for this player
				} else {
					((VideoView)playerView).start();
					parent.onResume(); // start the timer for this player
				}
			}
		}
	}
}
