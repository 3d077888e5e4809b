/*
 * Stores documents built by DownloadTest.files through Docs.store, then checks them in two ways.
 * One is opening by id in JmmContenActivity, where the splash, background, image and bitmap font
 * must come from the stored data. The other is querying JmmContentProvider's URIs for search
 * suggestions, dictionary rows and shortcuts, with their MIME types and refused requests. A
 * hand-written document with a short header checks the stored config bytes, and that the update
 * date is stored in UTC while the default time zone is elsewhere.
 */
package com.alvomex.android.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.database.DocumentDatabase;
import com.alvomex.android.browser.database.DocumentLoader;
import com.alvomex.android.browser.database.JmmContentProvider;
import com.alvomex.android.browser.exedoc.JmmContenActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A stored document opened by id, and the stored documents through JmmContentProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class StoredDocumentTest {
	/**
	 * Base of every provider URI; a path such as "dictionary" or "search_suggest_query" is
	 * appended.
	 */
	static final String BASE = "content://" + JmmContentProvider.authority + "/";

	@Test
	public void openStoredDocumentById() throws Exception {
		JmmContenActivity activity = Docs.open(store("Opened"));
		assertFalse(activity.isFinishing());
		ImageView splash = ShadowDialog.getLatestDialog().findViewById(ResIds.splashImage);
		Bitmap icon = ((BitmapDrawable) splash.getDrawable()).getBitmap();
		// The splash image comes from Res/Opened_splash.png, 50x60 and magenta.
		assertEquals(50, icon.getWidth());
		assertEquals(0xffff00ff, icon.getPixel(25, 30));

		View canvas = activity.findViewById(ResIds.exeCanvas);
		Bitmap page = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(page));
		assertEquals(0xff808080, page.getPixel(300, 400)); // the stored background
		assertEquals(0xff00ff00, page.getPixel(70, 130)); // the stored image, at 20,80 100x100
		// The font glyphs are 8 px wide, so in "ABBA" x+12 falls inside the first B and x+28
		// inside the final A.
		int x = 20; // "ABBA" in the stored font, inside its box at 20,200
		while (x < 220 && page.getPixel(x, 205) != 0xffff0000) x++;
		assertEquals(0xff0000ff, page.getPixel(x + 12, 205));
		assertEquals(0xffff0000, page.getPixel(x + 28, 205));
	}

	/** A version 64 header (no date or title) is stored whole; the update date is kept in UTC. */
	@Test
	public void oldHeaderAndUpdateDate() throws Exception {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(doc);
		// The header is written by hand: 'G', byte 64, 320 and 480 as shorts, and one more byte.
		out.writeByte('G'); out.writeByte(64); out.writeShort(320); out.writeShort(480); out.writeByte(3);
		out.writeInt(1); out.writeUTF("_EOD");
		HttpServer server = Docs.serve(Collections.singletonMap("old.jmm", doc.toByteArray()));
		TimeZone zone = TimeZone.getDefault();
		// Under GMT+05:00, a date stored in local time would be five hours off UTC and fail the
		// one-minute check below. The old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		int id;
		try {
			id = Docs.store(Docs.url(server, "old.jmm"));
		} finally {
			TimeZone.setDefault(zone);
			server.stop(0);
		}
		assertEquals(1, DocumentLoader.getInstance().getStatus());
		DocumentDatabase db = DocumentDatabase.getInstance();
		assertArrayEquals(new byte[] {64, 1, 64, 1, (byte) 224, 3}, db.getBlobColumn(id, "app_config_data"));
		// getDocument reads app_updated_date as UTC, the way SQLite keeps dates
		String updated = new String(db.getBlobColumn(id, "app_updated_date")).trim();
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The parsed UTC date must be within 60 s of the current time.
		assertTrue(updated, Math.abs(utc.parse(updated).getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void unknownIdFinishes() {
		Robolectric.setupContentProvider(JmmContentProvider.class, JmmContentProvider.authority);
		// No document is stored under 999999, and the player finishes instead of playing.
		assertTrue(Docs.open(999999).isFinishing());
	}

	static int store(String name) throws Exception {
		// Serves the full file set for name, stores name.jmm, and stops the server even if storing
		// throws.
		HttpServer server = Docs.serve(DownloadTest.files(name));
		try {
			return Docs.store(Docs.url(server, name + ".jmm"));
		} finally {
			server.stop(0);
		}
	}

	static Cursor query(String path, String... args) {
		// The args are passed as selection arguments; projection, selection and sort order are
		// null.
		return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(BASE + path), null, null, args, null);
	}

	static String text1(Cursor c) {
		// Fails unless the cursor holds exactly one row.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	@Test
	public void searchSuggestsByTitlePrefix() throws Exception {
		int id = store("Quokka");
		// "qUOK" is a prefix of "Quokka" once case is ignored.
		Cursor c = query("search_suggest_query", "qUOK");
		assertEquals("Quokka", text1(c));
		assertEquals(String.valueOf(id), c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
	}

	@Test
	public void providerUris() throws Exception {
		int id = store("Quail");
		assertEquals("Quail", text1(query("dictionary", "QUAI")));
		// "uail" occurs inside "Quail" but is not a prefix, so the query returns null rather than
		// a cursor.
		assertNull(query("dictionary", "uail"));
		assertEquals("Quail", text1(query("dictionary/" + id)));
		Cursor c = query("search_suggest_shortcut/" + id);
		assertEquals("Quail", text1(c));
		assertEquals(String.valueOf(id), c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID)));

		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("vnd.android.cursor.dir/vnd.alvomex.android.searchabledict", r.getType(Uri.parse(BASE + "dictionary")));
		assertEquals("vnd.android.cursor.item/vnd.alvomex.android.searchabledict", r.getType(Uri.parse(BASE + "dictionary/" + id)));
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, r.getType(Uri.parse(BASE + "search_suggest_query/qua")));
		assertEquals(SearchManager.SHORTCUT_MIME_TYPE, r.getType(Uri.parse(BASE + "search_suggest_shortcut/" + id)));
		// Each call must throw IllegalArgumentException. fail throws AssertionError, which the
		// catch does not take, so a call that returns normally fails the test.
		for (Runnable refused : new Runnable[] {
				() -> r.getType(Uri.parse(BASE + "other")),
				() -> query("other", "q"),
				() -> query("dictionary", (String[]) null),
				() -> query("search_suggest_query", (String[]) null)}) {
			try {
				refused.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
