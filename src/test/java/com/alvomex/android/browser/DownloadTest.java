/*
 * Drives DlJmmContentViewCtrl against a local HttpServer. The activity gets the document URL and a
 * gotten type through intent extras, downloads on its workerThread, and stores the document and
 * its Res/ files through DocumentDatabase. It then opens JmmContenActivity, shows a status dialog,
 * or sets a result and finishes. The tests check the stored blobs, the UI thread staying free
 * during a download, the status messages and result codes for each type, the rewriting of Res/
 * references into resource ids, and a screen left before its download ends.
 */
package com.alvomex.android.browser;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.database.DocumentDatabase;
import com.alvomex.android.browser.database.JmmContentProvider;
import com.alvomex.android.browser.exedoc.JmmContenActivity;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** DlJmmContentViewCtrl downloads a served document and its Res/ files into SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Key prefix for intent extras; "URL" and "gotten.type" are appended to it.
	 */
	static final String EXTRA = "com.alvomex.android.browser.database.jmmdoc.";

	/** A PNG whose columns left of split are colour a, the rest colour b. */
	static byte[] png(int w, int h, int split, int a, int b) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Columns x < split get colour a and the rest get b. With split 0 the whole image is b.
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x < split ? a : b);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/**
	 * name.jmm, titled name (background Res/bg.png, font font1, a text, the image Res/logo.png and
	 * "ABBA" in the font), with its Res/ files: the font's A is red and its B blue, each 8 px wide.
	 * Each test uses its own name, since the database and the loopback ports outlive a test.
	 */
	static Map<String, byte[]> files(String name) throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "Res/bg.png");
		// The title is what db.getDocument(id).getTitle() is checked against, and what provider
		// searches match by prefix.
		w.title = name;
		w.section("_FNT", row("font1"));
		w.section("_C", row("Text", "t1", "FontSize:16;LinePaint:000000", "Hello"),
				row("Image", "i1", "FileName:Res/logo.png;fit:rescaling"),
				row("BitmapText", "b1", "FontFamily:font1", "ABBA"));
		w.section("_S", row("t1", "20,20,280,40,1"), row("i1", "20,80,100,100,2"), row("b1", "20,200,200,40,3"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "eT", "root"),
				row("i1", "0:indefinite:", "eI", "root"), row("b1", "0:indefinite:", "eB", "root"));
		ByteArrayOutputStream font = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(font);
		byte[] strip = png(16, 12, 8, 0xffff0000, 0xff0000ff);
		// This font has no header before the glyph count: count 2, then A and B at 8 px each, then
		// the 16x12 strip whose left 8 columns are red.
		d.writeInt(2); d.writeChar('A'); d.writeByte(8); d.writeChar('B'); d.writeByte(8);
		d.writeInt(strip.length); d.write(strip);
		Map<String, byte[]> f = new HashMap<>();
		f.put(name + ".jmm", w.bytes());
		f.put("Res/font1.jmf", font.toByteArray());
		f.put("Res/logo.png", png(40, 30, 0, 0, 0xff00ff00));
		f.put("Res/bg.png", png(10, 10, 0, 0, 0xff808080));
		// The icon and splash files are looked up by the document's own name.
		f.put("Res/" + name + "_icon.png", png(8, 8, 0, 0, 0xffffff00));
		f.put("Res/" + name + "_splash.png", png(50, 60, 0, 0, 0xffff00ff));
		return f;
	}

	static DlJmmContentViewCtrl start(String url, int type) {
		// JmmContentProvider is registered under its authority before the activity starts.
		Robolectric.setupContentProvider(JmmContentProvider.class, JmmContentProvider.authority);
		Intent i = new Intent().putExtra(EXTRA + "URL", url).putExtra(EXTRA + "gotten.type", type);
		// setup runs create, start and resume, which starts workerThread. The download continues
		// after this returns.
		return Robolectric.buildActivity(DlJmmContentViewCtrl.class, i).setup().get();
	}

	/** The cells of a stored table blob. */
	static List<String> cells(byte[] blob) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
		List<String> cells = new ArrayList<>();
		// Reads modified-UTF strings until the "_EFP" marker. A blob that lacks the marker ends in
		// EOFException.
		for (String s = in.readUTF(); !s.equals("_EFP"); s = in.readUTF()) cells.add(s);
		return cells;
	}

	@Test
	public void downloadStoresTheDocumentAndOpensIt() throws Exception {
		Map<String, byte[]> files = files("Stored");
		DlJmmContentViewCtrl[] screen = new DlJmmContentViewCtrl[1];
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		boolean[] late = {false};
		// The server holds the last file (the splash) until the test lets it go.
		HttpServer server = Docs.serve(new HashMap<String, byte[]>(files) {
			@Override
			public byte[] get(Object path) {
				// Only the splash request blocks, and the test expects it last. So by the time it
				// waits, everything before it has been fetched and the progress bar has moved.
				if (path.equals("Res/Stored_splash.png")) {
					asked.countDown();
					// late is true when the 5 s wait timed out, meaning release.countDown was not
					// reached in time.
					try { late[0] = !release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				}
				return super.get(path);
			}
		});
		screen[0] = start(Docs.url(server, "Stored.jmm"), 1);
		assertTrue(asked.await(5, TimeUnit.SECONDS));
		// Idling the looper while the server still holds the splash shows whether progress updates
		// reach the UI thread during the download.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the watcher shows the progress and gives the UI thread back
		assertTrue(screen[0].progressBar.getProgress() > 0);
		release.countDown();
		// join waits at most 5 s, and the server is stopped only after the worker is done with it.
		screen[0].workerThread.join(5000);
		server.stop(0);
		assertFalse("the UI thread waited for the download", late[0]);

		Intent next = shadowOf(screen[0]).getNextStartedActivity();
		assertEquals(JmmContenActivity.class.getName(), next.getComponent().getClassName());
		// Docs.ID names the extra that carries the new document's id; -1 is returned if it is
		// missing.
		int id = (int) next.getLongExtra(Docs.ID, -1);
		assertTrue(screen[0].isFinishing());
		DocumentDatabase db = DocumentDatabase.getInstance();
		assertEquals("Stored", db.getDocument(id).getTitle());
		for (String res : new String[] {"Res/logo.png", "Res/font1.jmf", "Res/bg.png"})
			assertArrayEquals(res, files.get(res), db.getResourceData(db.findResourceId(id, res)));
		// In the stored content, the logo's Res/ path is replaced by its resource id.
		assertTrue(cells(db.getBlobColumn(id, "app_content_data")).contains("FileName:" + db.findResourceId(id, "Res/logo.png") + ";fit:rescaling"));
		assertArrayEquals(files.get("Res/Stored_icon.png"), db.getBlobColumn(id, "app_icon_data"));
		assertArrayEquals(files.get("Res/Stored_splash.png"), db.getBlobColumn(id, "app_splash_data"));
	}

	/** Type 0 shows the loader's status in a dialog whose OK sets the result; type 1 returns failures. */
	@Test
	public void statusDialogs() throws Exception {
		Map<String, byte[]> files = files("Statuses");
		files.put("text.jmm", "Hello".getBytes());
		files.put("short.jmm", new byte[] {'G', 67});
		HttpServer server = Docs.serve(files);
		// Each row gives the file, the expected dialog message and the expected result code.
		// "newer" first re-serves Statuses.jmm with a later generated value.
		String[][] runs = {
				{"Statuses.jmm", "SUCCESSFUL", "-1"},
				{"Statuses.jmm", "UPDATE SUCCESSFUL", "-1"}, // the same version is up to date
				{"newer", "SUCCESSFUL", "-1"},
				{"missing.jmm", "URL_FAIL_PR0CESS_RESULT_CODE", "0"},
				{"short.jmm", "FAIL_PR0CESS_RESULT_CODE", "0"},
				{"text.jmm", "BAD ENCODED DOCUMENT", "0"}};
		for (String[] run : runs) {
			if (run[0].equals("newer")) {
				DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
				w.generated += 1000;
				// run[0] is reassigned, so this run's URL and assertion message both use
				// Statuses.jmm.
				files.put(run[0] = "Statuses.jmm", w.section("_T", row("par", "0:indefinite:", "root", "")).bytes());
			}
			DlJmmContentViewCtrl screen = start(Docs.url(server, run[0]), 0);
			screen.workerThread.join(5000);
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(run[0], run[1], shadowOf(dialog).getMessage().toString());
			// Clicking OK is what sets the result code checked next and finishes the screen.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(Integer.parseInt(run[2]), shadowOf(screen).getResultCode());
			assertTrue(screen.isFinishing());
		}

		// With type 1 a failure shows no dialog. It returns RESULT_CANCELED with the message and
		// an id of -1 in the result intent.
		for (String[] run : new String[][] {{"missing.jmm", "URL_FAIL_PR0CESS_RESULT_CODE"}, {"text.jmm", "BAD ENCODED DOCUMENT"}}) {
			DlJmmContentViewCtrl screen = start(Docs.url(server, run[0]), 1);
			screen.workerThread.join(5000);
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertEquals(run[0], Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals(run[1], result.getStringExtra("com.alvomex.android.browser.player.jmmdoc.downloadjmmdoc.msg"));
			assertEquals(-1L, result.getLongExtra("com.alvomex.android.browser.player.jmmdoc.downloadjmmdoc.id", 0));
		}

		// The user leaves a type-0 screen while its download runs: no dialog comes up on the gone screen.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = Docs.serve(new HashMap<String, byte[]>(files) {
			@Override
			public byte[] get(Object path) {
				// Every request on this server blocks until release, which keeps the download
				// running while the screen goes away.
				try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				return super.get(path);
			}
		});
		ActivityController<DlJmmContentViewCtrl> left = Robolectric.buildActivity(DlJmmContentViewCtrl.class,
				new Intent().putExtra(EXTRA + "URL", Docs.url(slow, "missing.jmm")).putExtra(EXTRA + "gotten.type", 0)).setup();
		Thread worker = left.get().workerThread;
		// The screen is finished and destroyed before the download is allowed to fail.
		left.get().finish();
		left.pause().stop().destroy();
		release.countDown();
		worker.join(5000);
		// The looper is drained after the worker ends, so anything it posted runs before the final
		// check.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		slow.stop(0);
		server.stop(0);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Each ":Res/x" in a content cell becomes ":<resource id>", except variables and video. */
	@Test
	public void resReferencesBecomeResourceIds() throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		// i1 has two Res/ references, i2 and i3 contain variables, v1 is a video, and i4 uses the
		// plain logo path again.
		w.section("_C", row("Image", "i1", "ListImage:Res/logo.png;Back:Res/bg.png;fit:none"),
				row("Image", "i2", "FileName:Res/{$pic}.png"),
				row("Image", "i3", "FileName:Res/$pic"),
				row("Video", "v1", "FileName:Res/clip.mp4"),
				row("Image", "i4", "FileName:Res/logo.png"));
		Map<String, byte[]> files = files("Rewrite");
		// The content written here replaces the one from files, while the Res/ files stay
		// available for download.
		files.put("Rewrite.jmm", w.bytes());
		files.put("Res/clip.mp4", new byte[] {1});
		HttpServer server = Docs.serve(files);
		int id = Docs.store(Docs.url(server, "Rewrite.jmm"));
		server.stop(0);
		DocumentDatabase db = DocumentDatabase.getInstance();
		int logo = db.findResourceId(id, "Res/logo.png");
		List<String> cells = cells(db.getBlobColumn(id, "app_content_data"));
		// Each content row takes four cells in the blob, so row n's style cell is at 4n+3: 3, 7,
		// 11, 15, 19.
		assertEquals("ListImage:" + logo + ";Back:" + db.findResourceId(id, "Res/bg.png") + ";fit:none", cells.get(3));
		assertEquals("FileName:Res/{$pic}.png", cells.get(7));
		assertEquals("FileName:Res/$pic", cells.get(11));
		assertEquals("FileName:Res/clip.mp4", cells.get(15));
		// The video is not stored as a resource, so no id exists for its path.
		assertEquals(-1, db.findResourceId(id, "Res/clip.mp4"));
		assertEquals("FileName:" + logo, cells.get(19));
	}
}
