/*
 * Plays one Audio or Video element from a document served over a local HTTP server, and checks the
 * media player or VideoView that the element drives. Each test calls play, which writes a document
 * whose element eMedia shows the actor m1, then stores and opens it. The MediaPlayer shadows
 * created along the way are collected in players, so the last one belongs to the latest play.
 * stage reads eMedia's stage, which is asserted as 2 while playing and 0 once ended, and video
 * finds the VideoView on the canvas. DeviceVideoView keeps videos from ever reporting playback, so
 * a video ends only through its clip timer or a completion fired by hand.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.VideoView;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.browser.database.DocumentDatabase;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Audio (AudioVideoPlayer) and Video (VideoPlayer), each played from a page of a served document. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp", shadows = MediaTest.DeviceVideoView.class)
public class MediaTest {
	/** As on a device, a started VideoView plays only once its media is prepared; here it never is. */
	@Implements(VideoView.class)
	public static class DeviceVideoView extends ShadowVideoView {
		/**
		 * Every VideoView reports that it is not playing, whatever was called on it.
		 */
		@Implementation
		protected boolean isPlaying() {
			return false;
		}
	}

	/**
	 * Files the server hands out by name; play adds each document here, and tests add their media
	 * before calling it.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	/**
	 * Shadows of each MediaPlayer created, in creation order; the tests take the last one as the
	 * one for the latest play.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// A fresh server for each test, serving the shared files map; stop shuts it down.
		server = Docs.serve(files);
		// Every data source reports a 60000 ms duration unless a test swaps the provider, so a
		// clip ends long before the media would.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private JmmContenActivity play(String type, String style, String... extraTiming) throws Exception {
		// Each five extra strings become one more timing row after the two fixed ones; the pause
		// case passes five strings and gets three rows.
		String[][] timing = new String[2 + extraTiming.length / 5][];
		timing[0] = row("par", "0:indefinite:", "root", "");
		timing[1] = row("m1", "0:indefinite:", "eMedia", "root");
		for (int i = 0; i < extraTiming.length; i += 5) timing[2 + i / 5] = java.util.Arrays.copyOfRange(extraTiming, i, i + 5);
		// The name follows the number of files already held, so each play in a test writes a new
		// document. With Res/y.mp3 added first, the first document is doc1.jmm.
		String name = "doc" + files.size() + ".jmm";
		files.put(name, new DocWriter(320, 480, 0, 0xFFFFFFFF, "")
				.section("_C", row(type, "m1", style))
				.section("_S", row("m1", "10,20,200,150,1"))
				.section("_T", timing).bytes());
		// The document is served, stored and then opened; the tests assert the player state right
		// after this returns.
		return Docs.open(Docs.store(Docs.url(server, name)));
	}

	private static int stage(JmmContenActivity a) {
		return ((ExeElement) a.docView.rootNode.findById("eMedia")).stage;
	}

	private static VideoView video(JmmContenActivity a) {
		ViewGroup canvas = a.findViewById(ResIds.exeCanvas);
		for (int i = 0; i < canvas.getChildCount(); i++) {
			if (canvas.getChildAt(i) instanceof VideoView) return (VideoView) canvas.getChildAt(i);
		}
		// null when no VideoView is on the canvas, which the clip test expects once the element
		// has ended.
		return null;
	}

	@Test
	public void audioAssetPlaysItsClipAndTheClipTimerEndsTheElement() throws Exception {
		// The clip runs from 1000 to 3000 ms of the media, 2000 ms in all.
		JmmContenActivity a = play("Audio", "FileName:resource:/logo.png;clipbegin:1000;clipend:3000");
		ShadowMediaPlayer mp = players.get(players.size() - 1);
		assertEquals(State.STARTED, mp.getState());
		// Playback starts at the clip begin; little time has passed, so the position is still
		// below 2000.
		assertTrue(mp.getCurrentPositionRaw() >= 1000 && mp.getCurrentPositionRaw() < 2000);
		assertEquals(2, stage(a));
		// 2100 ms passes the 2000 ms clip, so the clip timer ends eMedia and its player is
		// released to END.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(0, stage(a));
		assertEquals(State.END, mp.getState());
	}

	@Test
	public void audioStoredResourceEndsOnCompletionAndUrlIsHeldByCommand16() throws Exception {
		files.put("Res/y.mp3", new byte[] {4, 5, 6});
		// A 2000 ms file, so idling 2100 ms below reaches the file's own completion rather than a
		// clip end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// as on a device, a call in a state that does not allow it (prepareAsync once prepared) is an error
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(shadow);
		});
		JmmContenActivity a = play("Audio", "FileName:Res/y.mp3");
		// When the document is stored, the Res/ path in FileName is replaced by a numeric resource
		// id.
		assertTrue("stored as a resource id", a.docView.getExec("m1").getLayout().getString("FileName").matches("\\d+"));
		assertEquals(State.STARTED, players.get(players.size() - 1).getState());
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(0, stage(a));

		// Back to plain recording for the URL case, without the strict invalid-state checks.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		files.put("x.mp3", new byte[] {1, 2, 3});
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An extra row, ePause, starts at 200 ms and runs command 16 on eMedia.
		a = play("Audio", "FileName:" + Docs.url(server, "x.mp3"), "", "200:indefinite:", "ePause", "root", "16:200$eMedia");
		ShadowMediaPlayer mp = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(Docs.url(server, "x.mp3")), mp.getDataSource());
		assertEquals(State.STARTED, mp.getState());
		// Polls for up to about five seconds (50 × 100 ms) until eMedia reaches stage 4, the value
		// asserted once it is paused.
		for (int i = 0; i < 50 && stage(a) != 4; i++) {
			Thread.sleep(100); // the command's element starts on a java.util.Timer
			ShadowLooper.idleMainLooper();
		}
		assertEquals(4, stage(a));
		assertEquals(State.PAUSED, mp.getState());
	}

	@Test
	public void videoUrlSeeksToClipBeginAndTheClipTimerEndsTheElement() throws Exception {
		files.put("v.mp4", new byte[] {1});
		// Clip from 1000 to 2500 ms: the view is seeked to 1000, and the element should end 1500
		// ms later.
		JmmContenActivity a = play("Video", "FileName:" + Docs.url(server, "v.mp4") + ";clipbegin:1000;clipend:2500");
		VideoView v = video(a);
		ShadowVideoView sv = Shadow.extract(v);
		assertEquals(Docs.url(server, "v.mp4"), sv.getVideoURIString());
		assertEquals(1000, v.getCurrentPosition());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(2, stage(a));
		// 1600 ms passes the 1500 ms clip, so the element ends and its VideoView leaves the
		// canvas.
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		assertEquals(0, stage(a));
		assertEquals(null, video(a));
	}

	@Test
	public void videoRawAndStoredSourcesEndOnCompletion() throws Exception {
		JmmContenActivity a = play("Video", "FileName:resource:/jmm_appflash.png");
		ShadowVideoView sv = Shadow.extract(video(a));
		String uri = sv.getVideoURIString();
		// A resource: path names a raw resource of the app package, with its extension dropped.
		assertEquals("android.resource://com.alvomex.android.childShadowGame/raw/jmm_appflash", uri);
		// The raw resource the URI points to exists and has bytes.
		assertTrue(a.getContentResolver().openInputStream(android.net.Uri.parse(uri)).available() > 0);
		// The shadow never plays, so completion is fired by hand; the element then ends.
		sv.getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper();
		assertEquals(0, stage(a));

		// Res/v.mp4 is never added to files, yet the view still gets its server URL; with no
		// completion, the element stays at stage 2.
		a = play("Video", "FileName:Res/v.mp4");
		assertEquals(Docs.url(server, "Res/v.mp4"), ((ShadowVideoView) Shadow.extract(video(a))).getVideoURIString());
		assertEquals(2, stage(a));
	}

	@Test
	public void videoPackedEntryPlaysFromAFile() throws Exception {
		// The packed entry is a UTF name, an int length and that many bytes: here v.mp4, then 3,
		// then 7 8 9.
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(packed);
		d.writeUTF("v.mp4");
		d.writeInt(3);
		d.write(new byte[] {7, 8, 9});
		DocumentDatabase.init(RuntimeEnvironment.getApplication());
		// The resource row's id becomes the FileName, so the video takes its data from the
		// database.
		int id = (int) DocumentDatabase.getInstance().insertResource(0, "v.mp4");
		DocumentDatabase.getInstance().updateResourceData(id, packed.toByteArray());
		String path = ((ShadowVideoView) Shadow.extract(video(play("Video", "FileName:" + id)))).getVideoPath();
		assertNotNull("a video path is set", path);
		// The file behind the path holds only the entry's bytes, without its name or length.
		assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(Paths.get(path)));
	}
}
