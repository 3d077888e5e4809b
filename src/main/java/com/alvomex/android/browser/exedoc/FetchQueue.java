/*
 * Downloads and parses queued documents on one background thread, one job at a time. The
 * constructor starts the thread. enqueue adds a (data, target, url) job under ExeDocument.mutex
 * and notifies. run takes the oldest job, or waits on the same mutex when the queue is empty. It
 * fetches over HTTP only when data.document is still null, parses the result, then calls
 * target.tryStart. shutdown clears running, wakes the thread and empties the queue; after that,
 * enqueue ignores new jobs and the loop exits.
 */
package com.alvomex.android.browser.exedoc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

final class FetchQueue implements Runnable
{
	final ExeDocument owner;
	private volatile boolean running;
	/**
	 * requests, targets and urls are parallel vectors: index i of each forms one job. They are
	 * always added to and removed from together, under ExeDocument.mutex.
	 */
	private Vector requests;
	private Vector targets;
	private Vector urls;

	protected FetchQueue(ExeDocument exeDocument)
	{
		this.owner = exeDocument;
		this.running = true;
		this.requests = new Vector();
		this.targets = new Vector();
		this.urls = new Vector();
		// The worker runs from construction on, so jobs can be enqueued at once.
		new Thread(this).start();
	}

	protected final void shutdown()
	{
		synchronized (ExeDocument.mutex)
		{
			this.running = false;
			// Wakes a worker blocked in wait so that it re-checks running and leaves the loop.
			ExeDocument.mutex.notify();
			this.requests.removeAllElements();
			this.targets.removeAllElements();
			this.urls.removeAllElements();
			// The vectors are nulled here; enqueue and run test running under the same lock before
			// touching them.
			this.requests = null;
			this.targets = null;
			this.urls = null;
		}
	}

	protected final void enqueue(XmlData data, Playable target,
			String url)
	{
		synchronized (ExeDocument.mutex)
		{
			if (this.running)
			{
				// A request is dropped only when the same job, with the same data, target and url at
				// one index, is already queued.
				int index = this.requests.indexOf(data);
				while ((index != -1) && (!target.equals(this.targets.elementAt(index))
						|| !url.equals(this.urls.elementAt(index))))
					index = this.requests.indexOf(data, index + 1);
				if (index != -1)
				{
					System.out
							.println("addToQueue ATTENTION a DOUBLE registry !!!!! ");
				}
				else
				{
					this.requests.addElement(data);
					this.targets.addElement(target);
					this.urls.addElement(url);
				}
				// Notifies even for a duplicate, so a waiting worker wakes and finds the queue
				// unchanged.
				ExeDocument.mutex.notify();
			}
		}
	}

	@Override
	public final void run()
	{
		String url = null;
		Playable target = null;
		while (this.running)
		{
			Object request;
			synchronized (ExeDocument.mutex)
			{
				// shutdown may have run since the check above and nulled the vectors.
				if (!this.running)
					break;
				if (this.requests.size() > 0)
				{
					request = this.requests.elementAt(0);
					this.requests.removeElementAt(0);
					target = (Playable) this.targets.elementAt(0);
					this.targets.removeElementAt(0);
					url = (String) this.urls.elementAt(0);
					this.urls.removeElementAt(0);
				}
				else
				{
					request = null;
					try
					{
						// wait releases the mutex until enqueue or shutdown notifies; the loop
						// then checks running and the queue again.
						ExeDocument.mutex.wait();
					}
					catch (InterruptedException interrupted)
					{
						interrupted.printStackTrace();
					}
				}
			}
			if (request == null)
				continue;
			XmlData data = (XmlData) request;
			try
			{
				// only documents that are not loaded yet are downloaded
				if (data.document == null)
				{
					InputStream stream = null;
					HttpURLConnection connection = null;
					try
					{
						URLConnection urlConnection = new URL(url)
								.openConnection();
						// A URL whose connection is not HTTP lands in the outer catch, so parse is
						// skipped but tryStart still runs.
						if (!(urlConnection instanceof HttpURLConnection))
							throw new IOException("Not an HTTP connection");
						connection = (HttpURLConnection) urlConnection;
						try
						{
							connection.connect();
							int responseCode = connection.getResponseCode();
							// Only 200 yields a stream; any other code leaves stream null and
							// parse receives null.
							if (responseCode == HttpURLConnection.HTTP_OK)
								stream = connection.getInputStream();
							else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_MOVED_PERM))
							{
								// follow a single redirect
								url = connection.getHeaderField("Location");
								// The first connection is closed here; the redirected one is
								// closed in finally.
								connection.disconnect();
								// A missing Location header makes new URL throw; the inner catch
								// turns this into the IOException path. getResponseCode opens the
								// redirected connection implicitly.
								connection = (HttpURLConnection) new URL(url)
										.openConnection();
								if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
									stream = connection.getInputStream();
							}
						}
						catch (Exception connectError)
						{
							stream = null;
							System.out.println("ConnectorOpen(String p_strUri)="
									+ url);
							connectError.printStackTrace();
							// Rethrown as IOException so the outer catch logs it and skips parse.
							throw new IOException("Error connecting");
						}
						data.parse(stream);
					}
					catch (Exception loadError)
					{
						loadError.printStackTrace();
					}
					finally
					{
						if (stream != null)
						{
							try
							{
								stream.close();
							}
							catch (IOException closeError)
							{
							}
						}
						if (connection != null)
						{
							try
							{
								connection.disconnect();
							}
							catch (Exception disconnectError)
							{
								disconnectError.printStackTrace();
							}
						}
					}
				}
				// Runs whether or not a download happened or succeeded, and also when the document
				// was already loaded.
				if (target != null)
					target.tryStart();
			}
			catch (Exception e)
			{
				// Catching here keeps one failing job from ending the worker thread.
				e.printStackTrace();
			}
		}
	}
}
