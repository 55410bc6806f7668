/*
 * Robolectric tests drive MainActivity against the lessons server that AppHost.install prepares.
 * They check that a tap on an unloaded series downloads it once, that no network or an unanswering
 * server leaves no lesson folder, that the delayed update check rewrites maindata.xml and restarts
 * the list, and that download all can be stopped from its notification. Each test calls
 * AppHost.install and then AppHost.start. The helpers read list rows as maps keyed by "text",
 * "loaded" and "status", and AppHost.waitFor holds the test until a result made off the main
 * thread shows up.
 */
package com.sytario.net.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads from the lessons server: one series by a tap, the update check, and download all.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * Scans the main list's adapter for the row map whose "text" equals name and returns null when
	 * none does, which is how the update test shows that Cars is not listed yet.
	 */
	private static Map<?, ?> row(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			if (row.get("text").equals(name)) return row;
		}
		return null;
	}

	private static void tapHouses(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// Checking that position 1 is Houses first means a change in sort order fails here,
		// instead of silently tapping another series.
		assertEquals("Houses", ((Map<?, ?>) list.getAdapter().getItem(1)).get("text"));
		shadowOf(list).performItemClick(1);
	}

	private static String toast() {
		// getTextOfLatestToast gives a CharSequence, so toString lets the tests compare it with
		// plain strings.
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** The load-complete dialog, once it shows. */
	private static AlertDialog loadComplete() {
		// Only a dialog that is showing is accepted, so waiting does not stop early on one that
		// was already dismissed.
		AlertDialog d = AppHost.waitFor(() -> {
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			return a != null && a.isShowing() ? a : null;
		});
		assertEquals(d.getContext().getString(R.string.load_complete), shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	public void tapOnSeriesNotLoadedDownloadsIt() throws Exception {
		AppHost.install(false);
		MainActivity main = AppHost.start();
		assertEquals(R.drawable.ico_not_loaded, row(main, "Houses").get("loaded"));
		// The download waits until both taps are made, as a slow network would make it.
		List<Runnable> held = new ArrayList<>();
		// Queued runnables are kept instead of run, so the second tap comes while the first
		// download is still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tapHouses(main);
		assertEquals(main.getString(R.string.load_start_toast), toast());
		tapHouses(main);
		assertEquals(main.getString(R.string.load_wait_toast), toast());
		// Exactly one queued task shows that the second tap only showed the wait toast and started
		// no second download.
		assertEquals(1, held.size());
		// The held download runs on its own thread, and the test then waits for its toast.
		new Thread(held.get(0)).start();
		AppHost.waitFor(() -> toast().equals("Houses loaded"));
		assertEquals(R.drawable.ico_loaded, row(main, "Houses").get("loaded"));
		// A step image under app03/lesson02 shows the lesson's files reached local storage, not
		// just the row icon.
		assertTrue(new File(Global.LocalPath, "app03/lesson02/step_03.png").isFile());
	}

	@Test
	public void offlineOrSilentServerLoadsNothing() throws Exception {
		AppHost.install(false);
		// Points the update URL at port 1 on the loopback address before the start reads the
		// preferences, so every request made in this test fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("H2D_PREFS", 0).edit()
				.putString("UpdateURL", "http://127.0.0.1:1").commit();
		MainActivity main = AppHost.start();
		ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the tap shows the check_network toast. The saved info is put back
		// afterwards so the next tap reaches the failing server.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapHouses(main);
		assertEquals(main.getString(R.string.check_network), toast());
		shadowOf(cm).setActiveNetworkInfo(net);
		// A silent server leaves the bundled listdata.xml in place but sends no lesson: the load fails,
		// and neither it nor download all makes a folder for a lesson that didn't come.
		tapHouses(main);
		AppHost.waitFor(() -> toast().equals("Houses failed to load"));
		assertEquals(R.drawable.ico_not_loaded, row(main, "Houses").get("loaded"));
		assertFalse(new File(Global.LocalPath, "app03/lesson01").exists());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_all));
		// Download all still ends with the load-complete dialog even though no lesson arrived.
		loadComplete();
		assertFalse(new File(Global.LocalPath, "app03/lesson01").exists());
	}

	@Test
	public void updateCheckSyncsSeriesAndReloadsTheList() throws Exception {
		AppHost.install(false);
		MainActivity main = AppHost.start();
		assertNull(row(main, "Cars"));
		// Advancing the main looper by ten seconds of fake time runs the update check, which was
		// posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog d = loadComplete();
		NodeList apps = mTools.getXMLDocument("file:" + Global.LocalPath + "/maindata.xml").getElementsByTagName("app");
		String status = "";
		// Each app element's status attribute is followed by a comma, and an absent attribute
		// reads as "". So ",upd,,new," means four apps where only the second is marked updated and
		// the fourth new.
		for (int i = 0; i < apps.getLength(); i++) status += ((Element) apps.item(i)).getAttribute("status") + ",";
		assertEquals(",upd,,new,", status);
		assertTrue(new File(Global.LocalPath, "app04/listdata.xml").isFile());
		// The positive button starts MainActivity again. That intent is built into a second
		// activity whose rows must show the new and update icons.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent again = shadowOf(main).getNextStartedActivity();
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class, again).setup().get();
		assertEquals(R.drawable.ico_list_new, row(main2, "Cars").get("status"));
		assertEquals(R.drawable.ico_list_upd, row(main2, "Flowers").get("status"));
	}

	@Test
	public void updateCheckStopsQuietlyWhenTheServerDropsAfterTheVersion() throws Exception {
		AppHost.install(false);
		AppHost.start();
		byte[] xml = Files.readAllBytes(Paths.get("stubs/lessons-server/maindata2.xml"));
		AtomicInteger asked = new AtomicInteger();
		HttpServer drops = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		drops.createContext("/", ex -> {
			// Only the first request gets maindata2.xml, and every later one gets a 404 with no
			// body.
			if (asked.getAndIncrement() == 0) {
				ex.sendResponseHeaders(200, xml.length);
				ex.getResponseBody().write(xml);
			} else ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		drops.start();
		try {
			Global.UpdateURL = "http://127.0.0.1:" + drops.getAddress().getPort();
			// The check runs on this thread, so what it throws fails the test.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			// Two requests means the check went on past the version file and stopped at the first
			// 404.
			assertEquals(2, asked.get());
			// No dialog since the start's progress dialog.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			assertEquals(2, mTools.getXMLVersion("file:" + Global.LocalPath + "/maindata.xml"));
		} finally {
			// Stopping in finally closes the port even when an assertion fails.
			drops.stop(0);
		}
	}

	@Test
	public void downloadAllFetchesMissingLessonsAndCanBeCancelled() throws Exception {
		AppHost.install(false);
		MainActivity main = AppHost.start();
		assertFalse(mTools.isLoaded(3));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_all));
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		// Notification 1 carries a PendingIntent, and its saved intent is what a tap on the
		// notification would start.
		Intent cancel = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(CancelActivity.class.getName(), cancel.getComponent().getClassName());
		CancelActivity no = Robolectric.buildActivity(CancelActivity.class, cancel).setup().get();
		// "No" only closes CancelActivity. The download goes on to its load-complete dialog and
		// removes the notification.
		no.findViewById(R.id.cancel_no).performClick();
		assertTrue(no.isFinishing());
		assertFalse(DownloadAllAsync.loader.isCancelled());
		loadComplete();
		assertTrue(mTools.isLoaded(3));
		assertNull(shadowOf(nm).getNotification(1));
		// The same intent, used again after completion, still reaches the static loader, and "yes"
		// marks it cancelled.
		CancelActivity yes = Robolectric.buildActivity(CancelActivity.class, cancel).setup().get();
		yes.findViewById(R.id.cancel_yes).performClick();
		assertTrue(yes.isFinishing());
		assertTrue(DownloadAllAsync.loader.isCancelled());
		// With no readable maindata.xml it stops quietly: cancelled, so no dialog comes, and its
		// notification gone.
		new File(Global.LocalPath, "maindata.xml").delete();
		// Without maindata.xml the new task must end cancelled and with notification 1 gone, which
		// the wait below checks.
		DownloadAllAsync none = new DownloadAllAsync(main, main);
		none.execute(Global.UpdateURL);
		AppHost.waitFor(() -> none.isCancelled() && shadowOf(nm).getNotification(1) == null);
	}
}
