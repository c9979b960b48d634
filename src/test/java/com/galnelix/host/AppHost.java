/*
 * Shared helpers for the Robolectric tests. server() starts the backend once per process and, on
 * every call, points ZwyDefine.HOST back at it, while answering() points HOST at a single-answer
 * server instead. idleUntil and idleFor run the paused main looper and create the services the app
 * asked for, so a test moves forward only when it calls them. The view walkers gather visible
 * views or texts, and nextStartedActivity takes the next queued start from the application's
 * queue.
 */
package com.galnelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.backend.BackendServer;
import com.galnelix.net.ZwyDefine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host side of the app under Robolectric: the backend stand-in, services that startService asks
 * for, the paused main looper, and media info for the players.
 */
public class AppHost {
	/**
	 * The field is static, so a single backend serves every test in the JVM.
	 */
	private static BackendServer server;

	/** Starts the backend stand-in once and points the app at it. */
	public static synchronized BackendServer server() {
		if (server == null) {
			try {
				server = BackendServer.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// HOST is reset on every call, not only the first, which is how tests undo answering() or
		// a HOST they changed.
		ZwyDefine.HOST = server.getBaseUrl();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every media source reports 60000 ms of duration and a preparation delay of 0, so
				// players prepare at once.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		return server;
	}

	/** A server that gives every request one body (for answers the backend stand-in never gives); HOST points at it; request[0] gets the last request's body. */
	public static HttpServer answering(final String body, final String[] request) throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 means the default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// The "\\A" delimiter makes the whole body one token, so next() reads all of it.
				request[0] = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				byte[] out = body.getBytes("UTF-8");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		http.start();
		// The address written to HOST matches the loopback address the server listens on, plus the
		// port it was given.
		ZwyDefine.HOST = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		return http;
	}

	/** Drops what a static field holds, as a new start of the app's process would. */
	public static void clearStatic(Class<?> owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			// A null target is used because the field is static.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates each service that was asked for with startService, as the system would. */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// getNextStartedService removes each intent from the queue, so a service is created only
		// once. A service that another one starts during its startCommand is still picked up by
		// this loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				// Flags 0 and start id 1 are passed, as for the first start of a service.
				controller.startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper (and started services) until the condition holds, or fails after the time limit. */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				// The looper runs first, then the services, then the check, so the condition sees
				// everything the app queued.
				shadowOf(Looper.getMainLooper()).idle();
				runStartedServices();
				if (condition.call()) {
					return;
				}
				// The time limit is checked after the condition, so a condition that becomes true
				// on the last pass still succeeds.
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper for a while, its clock going on with the real one (delayed messages fall due), for work whose end shows no sign. */
	public static void idleFor(long ms) {
		long start = System.currentTimeMillis(), passed = 0;
		while (passed < ms) {
			// The looper's clock follows real time but is capped at ms. If 35 ms pass, the looper
			// advances 35 ms; at 60 ms it advances a further 25 ms. With ms = 1000 the steps add
			// up to exactly 1000.
			long now = Math.min(ms, System.currentTimeMillis() - start);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
			passed = now;
			runStartedServices();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early without an error.
				return;
			}
		}
	}

	/** The texts of the shown text views under a view, in order. */
	public static void collectTexts(View view, List<String> out) {
		// A view that is not VISIBLE hides its whole subtree; only each view's own flag is
		// checked.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}

	/** The shown views of a type under a view, in order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> out = new ArrayList<T>();
		addViews(view, type, out);
		return out;
	}

	private static <T extends View> void addViews(View view, Class<T> type, List<T> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The type is checked before the children are walked, so a matching group comes before any
		// matching children.
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addViews(group.getChildAt(i), type, out);
			}
		}
	}

	/** The activity that the app asked to start next, or null. */
	public static Intent nextStartedActivity() {
		// This takes the intent off the queue, so each started activity is seen once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * setup() takes the activity through create, start, postCreate and resume, and makes it
	 * visible.
	 */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
