/*
 * Runs the external pieces these Robolectric tests need. It launches the local lyrics server once
 * per JVM and publishes its endpoints through system properties, which the app reads. It opens
 * activities and runs started services by hand. It then pumps the main looper and the AsyncTask
 * pool until both stay quiet. Because open and answer both end in settle, a caller's assertions
 * see the work those calls started already finished. texts flattens a view tree into its visible
 * strings for comparisons.
 */
package com.evnoza.lyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnoza.lyrics.services.LyricsApiIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves out: the replacement server, started services handed to
 * their services, and a wait for the main looper and AsyncTasks to settle.
 */
public class Host {
	static {
		// Runs when the class is first initialised, so any test that touches Host has the endpoint
		// properties in place before an activity reads them.
		serve();
	}

	/** Starts stubs/server once per JVM and points the app's settings at it. */
	public static synchronized void serve() {
		// A set lyrics URL marks the server as running, so a second call does nothing. Together
		// with synchronized, this keeps it to one child process per JVM.
		if (System.getProperty("lyrics.api.url") != null) {
			return;
		}
		try {
			// Uses the launcher of the JDK running the tests. The server is a single .java source
			// file, run from a path relative to the working directory.
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// stderr is merged into stdout so that one reader sees every line the server prints.
			final Process server = new ProcessBuilder(java, "stubs/server/LyricsServer.java", "0")
					.redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
			String line;
			// Blocks until the server prints a line containing a URL or exits. Any output after
			// that line is never read.
			while ((line = out.readLine()) != null && !line.contains("http://")) { }
			// A null line means the stream ended before any URL appeared, i.e. the process quit.
			if (line == null) {
				throw new IllegalStateException("stubs/server did not start");
			}
			// Keeps everything from the URL onward, trimmed. The endpoints below are built by
			// plain concatenation, so the printed URL has to end in "/".
			String base = line.substring(line.indexOf("http://")).trim();
			System.setProperty("lyrics.api.url", base + "lyrics_v2.php");
			System.setProperty("youtube.feed.url", base + "feeds/api/videos");
			System.setProperty("notifications.api.url", base + "notifications");
			// Stops the server child when the test JVM exits, so it does not linger.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					server.destroy();
				}
			});
		} catch (Exception e) {
			// Called from the static initialiser, so a failure here shows up as an
			// ExceptionInInitializerError on the first use of Host.
			throw new RuntimeException(e);
		}
	}

	/** The server's base URL, ending in "/". */
	public static String base() {
		String api = System.getProperty("lyrics.api.url");
		// Cuts after the last "/", e.g. ".../lyrics_v2.php" becomes ".../".
		return api.substring(0, api.lastIndexOf('/') + 1);
	}

	/** Creates, starts and resumes the activity that the intent names, then settles. */
	public static <T extends Activity> T open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup drives the activity through create, start, post-create, resume and becoming
			// visible.
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			// Lets services and AsyncTasks started during creation finish before the caller
			// inspects the screen.
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T extends Activity> T open(Class<T> type) {
		return open(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The first activity intent started since the previous call (later ones are dropped), or null. */
	public static Intent next() {
		Intent intent = null;
		// Drains the whole queue, so the next call only sees intents started after this one.
		// Returns null when nothing was started.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			intent = i;
		}
		return intent;
	}

	/**
	 * Hands each started service intent to its service and idles the main looper until no
	 * service, message or AsyncTask is left, or 20 seconds have passed.
	 */
	public static void settle() {
		// Caps the wait so a task that never finishes cannot hang a test. On timeout the method
		// simply returns.
		long deadline = System.currentTimeMillis() + 20000;
		// The cast lets the loop poll the shared AsyncTask pool's active count and queue.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		// Demands three idle passes in a row, about 60 ms, because a background task can finish
		// and post back to the looper between two checks.
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			boolean busy = false;
			// Re-polled on every pass, so services started while handling others are picked up
			// too.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				handle(i);
				busy = true;
			}
			// Runs every main-looper message that is due, including results posted back by
			// finished background work.
			shadowOf(Looper.getMainLooper()).idle();
			busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			try {
				// Gives background threads time to progress before the next check.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs one started service intent as the system would. */
	public static void handle(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// create() only runs onCreate; the intent is delivered by the branch below.
			Service service = Robolectric.buildService(type, intent).create().get();
			if (service instanceof IntentService) {
				// onHandleIntent is protected in IntentService, hence reflection. invoke
				// dispatches to the subclass override and runs it synchronously on this thread,
				// not on a worker thread.
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, intent);
			} else {
				// Other services get a plain start with flags 0 and start id 1.
				service.onStartCommand(intent, 0, 1);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Answers the next started service request with the given result instead of the server, as
	 * LyricsApiIntentService hands an answer on, then settles. Returns the request.
	 */
	public static Intent answer(int resultCode, String response) {
		// Takes the queued request without running its service, so the server is never contacted.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Bundle result = new Bundle();
		result.putString("response", response);
		((ResultReceiver) request.getParcelableExtra(LyricsApiIntentService.EXTRA_CALLBACK)).send(resultCode, result);
		settle();
		return request;
	}

	/** The texts of the shown TextViews under a view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view drops its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are skipped. Buttons and EditTexts are TextViews, so their text is
		// collected too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			// Depth-first, in child order, so a parent's text comes before its children's.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
