/*
 * Runs a document download on a worker thread while the UI thread shows its progress, then reports
 * the outcome. onCreate reads the URL and gotten type from intent extras, starts a thread on this
 * activity's own run, and posts a ThreadWatcher that feeds the progress bar. run asks the
 * DocumentLoader singleton to store the document, clears running and wakes waiters on the loader
 * lock. It then reports by the loader's status and doc id: type 1 opens the stored document or
 * returns a result and finishes, and type 0 posts a DialogShower so that onCreateDialog builds the
 * status dialog.
 */
package com.alvomex.android.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.alvomex.android.browser.database.DocumentLoader;
import com.alvomex.android.browser.database.JmmContentProvider;
import com.alvomex.android.browser.exedoc.JmmContenActivity;

public class DlJmmContentViewCtrl extends Activity implements Runnable {
	final Handler handler = new Handler();
	private int gottenType;
	String url;
	ProgressBar progressBar;
	/**
	 * Read by the watcher's loop, and cleared both by the worker when the download ends and by the
	 * watcher when it stops.
	 */
	boolean running = true;
	/**
	 * Its monitor is notified in onPause, onResume and onDestroy; each notify sits in a
	 * synchronized block because notify needs the monitor held.
	 */
	Thread workerThread;
	private Runnable mThreadWatcher = new ThreadWatcher(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(LayoutRes.layoutDownload);
		progressBar = (ProgressBar) findViewById(ResIds.downloadProgress);
		url = getIntent().getStringExtra("com.alvomex.android.browser.database.jmmdoc.URL");
		// Defaults to 0 when the extra is absent, which selects the dialog path at the end of run.
		gottenType = getIntent().getIntExtra("com.alvomex.android.browser.database.jmmdoc.gotten.type",0);
		System.out.println(">>>DlJmmContentViewCtrl onCreate _strURL=" + url + " _jmmDocGottenType=" + gottenType);
		workerThread = new Thread(this);
		workerThread.start();
		// The watcher runs on the UI thread and looks at the progress every 500 ms until the
		// worker has ended.
		handler.postDelayed(mThreadWatcher, 500);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is the loader status posted by DialogShower; an id outside 1 to 6 keeps code 0
		// (RESULT_CANCELED), the title Error and the unknown-result message.
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		int result_code = 0;
		String result_message = "UNKNOWN PR0CESS RESULT";
		String title = "Error";
		switch (id) {
		case 3: {
			result_code = Activity.RESULT_CANCELED;
			result_message = "URL_FAIL_PR0CESS_RESULT_CODE";
			break;
		}
		case 1: {
			result_message = "SUCCESSFUL";
			result_code = Activity.RESULT_OK;
			title = "Info";
			break;
		}
		case 2: {
			result_message = "UPDATE SUCCESSFUL";
			result_code = Activity.RESULT_OK;
			title = "Info";
			break;
		}
		case 4: {
			result_code = Activity.RESULT_CANCELED;
			result_message = "COM_FAIL_PR0CESS_RESULT_CODE";
			break;
		}
		case 5: {
			result_code = Activity.RESULT_CANCELED;
			result_message = "FAIL_PR0CESS_RESULT_CODE";
			break;
		}
		case 6: {
			result_code = Activity.RESULT_CANCELED;
			result_message = "BAD ENCODED DOCUMENT";
			break;
		}
		}

		// The positive button's listener sets this code as the activity result and finishes the
		// activity.
		return builder.setIcon(IconRes.iconRes).setTitle(title).setMessage(result_message).setPositiveButton(StringRes.positiveLabel, new ResultClickListener(this, result_code)).create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The watcher stops posting itself again once it sees url as null.
		this.url = null;
		this.progressBar = null;
		// Notifies waiters on the thread object itself; the watcher does not wait, so it is not
		// concerned by this.
		synchronized (this.workerThread) {

			this.workerThread.notify();
		}
		System.out.println("<<<DlJmmContentViewCtrl onDestroy _dlThread.isAlive="
				+ this.workerThread.isAlive());
		this.workerThread = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (this.workerThread) {
			this.workerThread.notify();
		}
		Log.i("DlJmmContentViewCtrl", "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (this.workerThread) {
			this.workerThread.notify();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void run() {

		boolean isDownloaded = false;
		try {
			// Its boolean is only logged; the reported outcome comes from the loader's status and
			// doc id below. A thrown exception is printed, and the report still goes ahead.
			isDownloaded = DocumentLoader.getInstance().storeDocument(url, gottenType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared so the watcher's next look sees running false and exits its loop.
		running = false;
		// notifyAll also requires holding the lock's monitor.
		synchronized (DocumentLoader.LOCK) {
			DocumentLoader.LOCK.notifyAll();
		}
		System.out.println("<<< DlJmmContentViewCtrl run finish =" + isDownloaded);
		if (gottenType == 1) {
			// Stays RESULT_CANCELED with the unknown-result msg when the status matches none of the cases.
			int resultCode = Activity.RESULT_CANCELED;
			String msg = "UNKNOWN PR0CESS RESULT";
			switch (DocumentLoader.getInstance().getStatus()) {
			case 1:
				resultCode=Activity.RESULT_OK;
				msg = "OK_PR0CESS_RESULT_CODE";
				break;
			case 2:
				resultCode=Activity.RESULT_OK;
				msg = "UPDATED_PR0CESS_RESULT_CODE";
				break;
			case 3:
				resultCode=Activity.RESULT_CANCELED;
				msg = "URL_FAIL_PR0CESS_RESULT_CODE";
				break;
			case 4:
				resultCode=Activity.RESULT_CANCELED;
				msg = "COM_FAIL_PR0CESS_RESULT_CODE";
				break;
			case 5:
				resultCode=Activity.RESULT_CANCELED;
				msg = "FAIL_PR0CESS_RESULT_CODE";
				break;
			case 6:
				resultCode=Activity.RESULT_CANCELED;
				msg = "BAD ENCODED DOCUMENT";
				break;
			}
			// A doc id other than -1 opens the stored document in JmmContenActivity, and -1
			// returns a result to the caller instead; e.g. status 3 gives RESULT_CANCELED with
			// URL_FAIL_PR0CESS_RESULT_CODE.
			long docId = DocumentLoader.getInstance().getDocId();
			if (docId != -1) {
				// E.g. doc id 42 gives the provider's content URI with /42 appended.
				Uri insertedDocUri = Uri.withAppendedPath(JmmContentProvider.CONTENT_URI,
						String.valueOf(docId));
				Intent intent = new Intent(getApplicationContext(),
						JmmContenActivity.class);
				intent.setData(insertedDocUri);
				intent.putExtra(
						"com.alvomex.android.browser.database.jmmdoc.ID", docId);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra(
						"com.alvomex.android.browser.player.jmmdoc.downloadjmmdoc.id", docId);
				intent.putExtra(
						"com.alvomex.android.browser.player.jmmdoc.downloadjmmdoc.msg",msg);
				this.setResult(resultCode, intent);
			}
			this.finish();
		} else if (gottenType == 0) {
			// Posted to the UI handler because run executes on the worker thread.
			handler.post(new DialogShower(this));
		}

	}

}
