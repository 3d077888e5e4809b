/*
 * Runs documents whose actors carry command strings and checks what the device and the network
 * receive. It covers the activities started and their order, the SMS handed to the shadowed
 * SmsManager with their sent reports, and the requests and results of HTTP calls against local
 * servers. Documents are built with VariablesTest's doc and files helpers, then either played
 * directly or served over HTTP, stored and opened by id. next and awaitSms turn the started
 * intents and sent messages into plain strings, so each test compares text.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static com.alvomex.android.browser.exedoc.VariablesTest.F;
import static com.alvomex.android.browser.exedoc.VariablesTest.doc;
import static com.alvomex.android.browser.exedoc.VariablesTest.files;
import static com.alvomex.android.browser.exedoc.VariablesTest.tap;
import static com.alvomex.android.browser.exedoc.VariablesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.SmsManager;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.DlJmmContentViewCtrl;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Device commands and HTTP commands, run from documents served, stored and opened by id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class CommandsTest {

	@Test
	public void dialViewDownloadExecuteAndFinish() throws Exception {
		DocWriter w = doc();
		// n holds 555, which the dial number reads through {$n} after a leading 0.
		w.section("_V", row("Var", "n", "0", "555"));
		w.section("_C", row("Text", "t1", F, "hi"));
		w.section("_S", row("t1", "0,0,320,20,1"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root",
				"1&8&8&13&7:200$0{$n}&avhttp://127.0.0.1:1/page.html&avhttp://127.0.0.1:1/x/doc.jmm&avhttp://127.0.0.1:1/{$n}&av"));
		JmmContenActivity a = Docs.play(files(w));
		ShadowActivity s = shadowOf(a);
		// started last first: 13 hands its path, unresolved, to the VIEW request
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:1/{$n} -1", next(s));
		// Peeked before next consumes it, so the download request's extras can be read afterwards.
		Intent dl = s.peekNextStartedActivityForResult().intent;
		// The downloader is started by component with request code 0; the VIEW and DIAL starts
		// report -1, the code Robolectric records for a plain startActivity.
		assertEquals("null " + DlJmmContentViewCtrl.class.getName() + " 0", next(s));
		assertEquals("http://127.0.0.1:1/x/doc.jmm", dl.getStringExtra("com.alvomex.android.browser.database.jmmdoc.URL"));
		assertEquals(1, dl.getIntExtra("com.alvomex.android.browser.database.jmmdoc.gotten.type", -1));
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:1/page.html -1", next(s));
		// Started first: tel:0 followed by n's value 555.
		assertEquals(Intent.ACTION_DIAL + " tel:0555 -1", next(s));
		// No further start remains, and the commands leave the activity finishing.
		assertNull(s.getNextStartedActivityForResult());
		assertTrue(a.isFinishing());
	}

	private static String next(ShadowActivity s) {
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		Intent i = r.intent;
		// Action, then the target class for an explicit intent or the data URI otherwise, then the
		// request code.
		return i.getAction() + " " + (i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString()) + " " + r.requestCode;
	}

	@Test
	public void smsIsSentAlsoAfterThePageChangedAndFromASecondDocument() throws Exception {
		// the device's SMS service, which SmsManager.divideMessage asks for the subscription; it lets
		// one sender through at a time, 100 ms each, so that each send can be seen
		Class c = Class.forName("com.android.internal.telephony.ISms");
		Object isms = Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, (p, m, args) -> {
			if (m.getName().equals("isImsSmsSupportedForSubscriber")) synchronized (c) { Thread.sleep(100); }
			// Any other call gets a fresh Binder for asBinder, 1 where an int is returned, false
			// for a boolean and null otherwise.
			return m.getName().equals("asBinder") ? new Binder() : m.getReturnType() == int.class ? (Object) 1
					: m.getReturnType() == boolean.class ? (Object) false : null; });
		ShadowServiceManager.addBinderService("isms", c, (IInterface) isms);
		DocWriter w = doc();
		w.section("_C", row("Text", "t1", F, "p1"), row("Text", "t2", F, "p2"));
		w.section("_S", row("t1", "0,0,320,20,1"), row("t2", "0,0,320,20,1"));
		// An excl holds the two pages: page1 begins at once, page2 has an indefinite begin and
		// plays only when t1's tap command names it.
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("excl", "0:indefinite:", "pages", "root"),
				row("par", "0:indefinite:", "page1", "pages"), row("par", "indefinite:indefinite:", "page2", "pages"));
		// Each page's rows go in their own _T section headed by the page id; t1 sends 111 "one" at
		// its begin and switches to page2 on a tap.
		w.section("_T", row("page1"), row("t1", "0:indefinite:", "e1", "page1", "2:200$111>>one", "0:205$page2"));
		// {$SysScreenWidth} resolves to 320 both in the number, giving 2320, and in the text.
		w.section("_T", row("page2"), row("t2", "0:indefinite:", "e2", "page2", "2:200$2{$SysScreenWidth}>>two {$SysScreenWidth}"));
		HttpServer server = Docs.serve(files(w));
		ActivityController<JmmContenActivity> first = Robolectric.buildActivity(JmmContenActivity.class,
				new Intent().putExtra(Docs.ID, (long) Docs.store(Docs.url(server, "doc.jmm")))).setup();
		// The server stops right after setup, so the rest of the test runs without it.
		server.stop(0);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		JmmContenActivity a = first.get();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("111 one", awaitSms(sms, a, "111 one"));
		tap(a, 0);
		assertEquals("p2", VariablesTest.await(a, "p2"));
		assertEquals("2320 two 320", awaitSms(sms, a, "2320 two 320"));
		first.pause().stop().destroy(); // releases every element of the document
		ShadowPendingIntent.reset(); // the first activity's sent report is not reused
		DocWriter w2 = doc();
		w2.title = "Second";
		w2.section("_C", row("Text", "t1", F, "p1"));
		w2.section("_S", row("t1", "0,0,320,20,1"));
		w2.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root", "2&2:200$333>>three&av334>>four"));
		JmmContenActivity b = Docs.play(files(w2));
		assertEquals("333 three,334 four", awaitSms(sms, b, "333 three", "334 four")); // two at once each keep their own
	}

	/**
	 * The SMS sent until the expected ones were seen, sorted, each with its sent report made on the given
	 * activity, for this app only and immutable.
	 */
	private static String awaitSms(ShadowSmsManager sms, JmmContenActivity a, String... expected) throws InterruptedException {
		TreeSet<String> got = new TreeSet<>();
		// At most 40 polls 25 ms apart, about one second, until every expected message is in got.
		for (int i = 0; i < 40 && !got.containsAll(Arrays.asList(expected)); i++) {
			Thread.sleep(25);
			ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
			if (p == null) continue;
			// Cleared so the same send is not counted twice and the next poll only sees a newer
			// one.
			sms.clearLastSentTextMessageParams();
			ShadowPendingIntent sent = shadowOf(p.getSentIntent());
			// Each message is kept as destination and text; a suffix marks a sent report made on
			// another context, or one that is mutable or not bound to this package.
			got.add(p.getDestinationAddress() + " " + p.getText() + (sent.getSavedContext() == a ? "" : " from another context")
					+ (sent.isImmutable() && a.getPackageName().equals(sent.getSavedIntent().getPackage()) ? "" : " open to other apps"));
		}
		// The TreeSet sorts and merges duplicates, so sends made at once compare the same whatever
		// their order.
		return String.join(",", got);
	}

	@Test
	public void postSetsTheStatusAndGetFillsAVariable() throws Exception {
		StringBuilder got = new StringBuilder();
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			// Any path other than /post answers " fetched \n"; /post reads a readUTF-framed body
			// and answers the four bytes 0,0,0,42, which the text then shows as status 42.
			boolean post = ex.getRequestURI().getPath().equals("/post");
			got.append(ex.getRequestMethod() + " " + ex.getRequestURI() + (post ? " " + new DataInputStream(ex.getRequestBody()).readUTF() : "") + ";");
			byte[] out = post ? new byte[] {0, 0, 0, 42} : " fetched \n".getBytes();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		srv.start();
		String base = "http://127.0.0.1:" + srv.getAddress().getPort() + "/";
		DocWriter w = doc();
		// nl holds a newline and a euro sign to check how the GET query is encoded.
		w.section("_V", row("Var", "v", "0", "none"), row("Var", "n", "0", "abc"), row("Var", "nl", "0", "a\nb\u20ac"));
		w.section("_C", row("Text", "t1", F, "{$SysHttpCnxStatus}|{$v}"));
		w.section("_S", row("t1", "0,0,320,20,1"));
		// At begin t1 runs a GET whose reply fills v and a POST whose reply sets SysHttpCnxStatus;
		// its tap posts to port 1 on loopback, where no server is listening.
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root",
				"15&14:200$" + base + "get?q={$n}{$nl}#VarName:v&av" + base + "post#BODY:hello {$n}",
				"14:205$http://127.0.0.1:1/post#BODY:x"));
		try {
			JmmContenActivity a = Docs.play(files(w));
			assertEquals("GET /get?q=abca%0ab%e2%82%ac;POST /post hello abc;", got.toString()); // the newline in nl goes as %0a, the euro sign as its UTF-8 bytes
			// The GET reply reaches v without its surrounding spaces and newline.
			assertEquals("42|fetched", texts(a));
			tap(a, 0); // no server: the status the code sets for a failed connection
			assertEquals("1|fetched", texts(a));
		} finally {
			srv.stop(0);
		}
	}
}
