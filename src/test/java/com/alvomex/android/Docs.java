package com.alvomex.android;

import android.content.Intent;
import com.alvomex.android.browser.database.DocumentLoader;
import com.alvomex.android.browser.database.JmmContentProvider;
import com.alvomex.android.browser.exedoc.JmmContenActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays documents the tests make the way the app plays a downloaded one: served from 127.0.0.1,
 * stored by DocumentLoader into SQLite, then opened by id in JmmContenActivity.
 */
public final class Docs {
	public static final String ID = "com.alvomex.android.browser.database.jmmdoc.ID";

	/** Serves each path (e.g. "doc.jmm", "Res/logo.png") at http://127.0.0.1:port/path; other paths give 404. */
	public static HttpServer serve(Map<String, byte[]> files) throws Exception {
		// Port 0 picks a free port. url reads it back, so no fixed port is needed.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The leading "/" is cut, so the keys are relative paths. A query string is not part
			// of getPath.
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			// A length of -1 sends a 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/** Downloads and stores the document; returns its id (-1 when it was not stored). */
	public static int store(String url) {
		// Android creates the manifest's provider when the process starts; Robolectric leaves that to the test.
		Robolectric.setupContentProvider(JmmContentProvider.class, JmmContentProvider.authority);
		DocumentLoader loader = DocumentLoader.getInstance();
		loader.storeDocument(url, 1);
		return loader.getDocId();
	}

	/** Serves the files, stores "doc.jmm" and opens it: the first page is on the canvas when this returns. */
	public static JmmContenActivity play(Map<String, byte[]> files) throws Exception {
		HttpServer server = serve(files);
		try {
			// The server is stopped once open returns, so files requested after the first render
			// are no longer served.
			return open(store(url(server, "doc.jmm")));
		} finally {
			server.stop(0);
		}
	}

	/** Starts JmmContenActivity on a stored id and runs its load and first render. */
	public static JmmContenActivity open(long id) {
		Intent intent = new Intent().putExtra(ID, id);
		ActivityController<JmmContenActivity> c = Robolectric.buildActivity(JmmContenActivity.class, intent).setup();
		// The clock is advanced so that delayed posts from the load run, then whatever is still
		// due is drained.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		return c.get();
	}
}
