package com.sytario.net.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.LessonsServer;

/**
 * Does the host's part for the start and the tests: serves the lessons-server stand-in, writes its
 * address into the app's settings as a fresh install would find them, launches LoaderActivity and
 * starts the activity it asks for.
 */
class AppHost {
	static LessonsServer server;

	/** A fresh install's settings, with UpdateURL pointed at the stand-in; isLocked as given. */
	static void install(boolean locked) throws Exception {
		if (server == null) server = LessonsServer.start(new File("stubs/lessons-server"));
		// Robolectric keeps the app's statics between tests; a new process would start from these.
		Global.LocalPath = "";
		MainActivity.activity = null;
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("H2D_PREFS", 0).edit()
			.putString("UpdateURL", server.url())
			.putBoolean("ItemsLock", locked)
			.commit();
	}

	/** Launches LoaderActivity and waits for its unpacking; the intent of the activity it asked for. */
	static Intent launch() {
		Robolectric.buildActivity(LoaderActivity.class).setup();
		return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Launches LoaderActivity and starts the MainActivity it asked for. */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
	}

	/** Runs the main looper and waits, up to 30 s, for the background work to give a value. */
	static <T> T waitFor(Supplier<T> value) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}
}
