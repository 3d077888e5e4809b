/*
 * Plays an audio or video source named by the FileName attribute through an Android MediaPlayer,
 * loading it from a URL, a numeric resource copied to a cache file, or a packaged asset. Loading
 * runs when applyAttribute gets a null name and no player exists yet. onPrepared then seeks to
 * clipbegin and starts playback, but only while the parent is playing. When clipend is set, a
 * ClipTimer ends the clip instead of the completion listener. pause and resume reach the
 * MediaPlayer only in inherited states 2 and 4.
 */
package com.alvomex.android.browser.players;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.ExecActor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class AudioVideoPlayer extends Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

	MediaPlayer player;
	private String source;
	private CountDownTimer clipTimer;
	
	private String mimeType;
	
	public AudioVideoPlayer(ExecActor actor) {
		super(actor);
	}
	
	@Override
	public void start() {
		super.start();
	}

	@Override
	public void destroy() {
		if (player!=null){
			if (clipTimer!=null){
				clipTimer.cancel();
				clipTimer = null;
			}
			if (player.isPlaying()) player.stop();
			player.release();
			player = null;
		}
		super.destroy();
	}

	@Override
	public void stopPlayer() {
		if (player!=null && player.isPlaying()) {
			if (clipTimer!=null){
				clipTimer.cancel();
				clipTimer = null;
			}
			player.stop();
		}
		super.stopPlayer();
	}

	@Override
	protected void applyAttribute(String name) {
		// A null name with no player loads the source once; any other call does nothing.
		if (name==null && player==null){
			prepareSource();
		}
	}

	@Override
	public void advance(int duration, long offset) {
		if (player!=null){
			if (clipTimer!=null){
				clipTimer.cancel();
				clipTimer = null;
			}
			// Rerunning onPrepared reapplies the clip seek and timer, but only if the parent is
			// playing and the player is not.
			onPrepared(player);
		}
		super.advance(duration, offset);
	}
	
	private void prepareSource() {
		String fname = attributes.getAttribute("FileName");
		try {

			synchronized (this) {
				// release previous playback
				if (player!=null){
					player.release();
					player = null;
				}
				
				// resolve path
				if (fname.startsWith("Res/")) fname = attributes.owner.resolvePath(fname);

				// resolve expressions unless the source is the capture placeholder
				boolean capture = fname.equals("{$capture://video}");
				if (!capture) fname = attributes.resolveExpression(fname, this, null);
				
				// The capture placeholder also contains "://", so remote is true for it, but the
				// capture branch creates no player and prepareAsync is never reached.
				boolean remote = fname.indexOf("://")!=-1;
				// remote or embedded source
				if (!capture && !fname.startsWith("resource:/")){
					// url is a remote one
					if (remote){
						source = fname;
						player = new MediaPlayer();
						player.setDataSource(source);
					} else {
						// A name without a scheme is evaluated as a resource id; -1 or missing
						// bytes leave player null.
						int resId = attributes.evaluateInt(fname, this);
						if (resId!=-1) {
							byte[] buf = ExeDocument.loadBytes(resId);
							if (buf!=null){
								// The bytes are written to a temporary file in the activity cache
								// directory so MediaPlayer can read them through a file
								// descriptor.
								File fout = File.createTempFile("audio_"+new File(fname).getName(), ".tmp", attributes.owner.getActivity().getCacheDir());
								fout.deleteOnExit();
								fout.setReadable(true, false);
								FileOutputStream out = new FileOutputStream(fout);
								out.write(buf, 0, buf.length);
								out.flush();
								out.close();
								FileInputStream fs = new FileInputStream(fout);
								player = new MediaPlayer();
								player.setDataSource(fs.getFD());
								// MediaPlayer lets the caller close the descriptor once
								// setDataSource has returned.
								fs.close();
								player.prepare();
							}
						}
					}
				} else {
					if (!capture){
						// source packaged in the assets
						AssetFileDescriptor afd = null;
						try {
							// Everything after the first slash is the asset path, e.g.
							// "resource:/sounds/a.mp3" has its first slash at index 9, so
							// "sounds/a.mp3" is opened.
							afd = attributes.owner.getActivity().getAssets().openFd(fname.substring(fname.indexOf('/')+1));
							
							player = new MediaPlayer();
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							player.prepare();
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The asset descriptor is closed whether or not preparing succeeded.
							if (afd!=null) afd.close();
						}
					}
				}
				
				// Listeners are set before preparing so onPrepared can start playback. Only a remote
				// source is prepared here; the others were prepared above, so onPrepared runs now.
				if (player!=null){
					player.setOnCompletionListener(this);
					player.setOnPreparedListener(this);
					try {
						if (remote) player.prepareAsync();
						else onPrepared(player);
					} catch (Exception e) {
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void seek(long position) {
	}

	@Override
	public boolean isPlayable() {
		return mimeType==null || !mimeType.equals("image/gif");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// cycle completed: notify!
		if (parent!=null && parent.isPlaying()) parent.requestRedraw();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		if (parent!=null && parent.isPlaying() && !player.isPlaying()){
			// audio is prepared: seek to the clip start, then start playing
			int start = attributes.getIntAttribute("clipbegin");
			// Zero, negative and Integer.MAX_VALUE are all treated as 0, with no seek.
			if (start<=0 || start==Integer.MAX_VALUE) start = 0;
			else{
				player.seekTo(start);
			}
			int stop = attributes.getIntAttribute("clipend");
			// case: need to stop 
			if (stop >0 && stop != Integer.MAX_VALUE){
				// The timer runs for the clip span, e.g. clipbegin 2000 and clipend 5000 give 3000
				// ms as both its length and tick interval.
				int diff = stop - start;
				if (clipTimer!=null){
					clipTimer.cancel();
					clipTimer = null;
				}
				clipTimer = new ClipTimer(this, diff,diff);
				// Clearing the listener leaves the timer's onFinish as the only completion report
				// for a clip.
				player.setOnCompletionListener(null);
				player.start();
				// start timer in order to break
				clipTimer.start();
				parent.onResume();
			}// case no cliping needed 
			else {
				player.setOnCompletionListener(this);
				player.start();
				parent.onResume();
			}
		}
	}

	@Override
	public boolean hasAudio() {
		return true;
	}


	@Override
	public void prepare() {
		super.prepare();
	}
	
	@Override
	public void pause() {
		// IllegalStateException from the MediaPlayer is only logged, and super.pause runs only in
		// state 2.
		if (state==2){
			if (player!=null && player.isPlaying()){
				try {
					player.pause();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			super.pause();
		}
	}


	@Override
	public void resume() {
		// super.resume runs in every state, while the MediaPlayer restarts only in state 4.
		if (state==4){
			if (player!=null && !player.isPlaying()) {
				try {
					player.start();				
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		super.resume();
	}
}
