/*
 * Robolectric tests of LoaderActivity, MainActivity and ListActivity over the bundled series. They
 * cover the first start's unpacking, series and lesson rows, opening a series, the market links
 * from menus and the back dialog, settings read back after the globals are wiped, and store
 * purchases. Rows come from each list's adapter as maps, and rows() joins chosen keys into one
 * string so that a whole list is checked in one assert.
 */
package com.sytario.net.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The series and lesson lists: start, rows, opening, menus, leaving, settings and the store's purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/** The given fields of each row, "/" between fields and ";" between rows. */
	private static String rows(ListView list, String... keys) {
		// For keys "text" and "text2" over rows Cat and Dog this gives "Cat/4 steps;Dog/3 steps;".
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			// k is compared with the last key by reference, which works because both come from the
			// same keys array.
			for (String k : keys) s.append(row.get(k)).append(k == keys[keys.length - 1] ? ";" : "/");
		}
		return s.toString();
	}

	private static Intent next(Activity a) {
		// Each call takes the started intent off the shadow's queue, so two calls return two
		// different starts.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void idle() {
		// Runs only what is due on the main looper now; delayed posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	@Test
	public void firstStartUnpacksAndSecondGoesStraightToMain() throws Exception {
		AppHost.install(false);
		AppHost.start();
		// The progress dialog shows that the first start unpacked the bundled series.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(new File(Global.LocalPath, "maindata.xml").isFile());
		assertTrue(new File(Global.LocalPath, "app01/lesson05/step_00.png").isFile());
		// The lesson zip is gone after unpacking, and only its files remain.
		assertFalse(new File(Global.LocalPath, "app01/lesson05.zip").exists());
		LoaderActivity second = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// Once maindata.xml exists, LoaderActivity goes straight to MainActivity and finishes.
		assertEquals(MainActivity.class.getName(), next(second).getComponent().getClassName());
		assertTrue(second.isFinishing());
		// An unpack that fails (a file stands where a series folder goes) writes no maindata.xml,
		// so the next start unpacks again.
		AppHost.install(false);
		File full = new File(second.getCacheDir(), "full");
		full.mkdirs();
		// A plain file named app01 stands where the series folder must be made, so the unpack
		// fails there.
		assertTrue(new File(full, "app01").createNewFile());
		second.getSharedPreferences("H2D_PREFS", 0).edit().putString("LocalPath", full.getPath()).commit();
		AppHost.launch();
		assertFalse(new File(full, "maindata.xml").exists());
	}

	@Test
	public void seriesListIsSortedWithLessonCountsAndLoadedMarks() throws Exception {
		AppHost.install(false);
		ListView list = list(AppHost.start());
		// The rows are Animals, Houses, Flowers. A loaded series has 0 under "loaded", and only
		// Houses shows ico_not_loaded. A status of 0 means no status icon.
		assertEquals("Animals/5 lessons/0/0;Houses/2 lessons/" + R.drawable.ico_not_loaded + "/0;Flowers/2 lessons/0/0;",
				rows(list, "text", "text2", "loaded", "status"));
	}

	@Test
	public void seriesWithoutIconIsLeftOutAndStatusGivesItsIcon() throws Exception {
		AppHost.install(false);
		AppHost.start();
		File main = new File(Global.LocalPath, "maindata.xml");
		String xml = new String(Files.readAllBytes(main.toPath()), "UTF-8");
		// Flowers gives its id as an <id> element.
		Files.write(main.toPath(), xml.replace("<app id=\"2\">", "<app status=\"new\"><id>2</id>")
				.replace("<app id=\"3\">", "<app id=\"3\" status=\"upd\">").getBytes("UTF-8"));
		// Without app01's icon, Animals is left out of the list read by the new MainActivity
		// below.
		assertTrue(new File(Global.LocalPath, "app01/icon.png").delete());
		ListView list = list(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Houses/" + R.drawable.ico_list_upd + ";Flowers/" + R.drawable.ico_list_new + ";", rows(list, "text", "status"));
	}

	@Test
	public void tappingLoadedSeriesOpensItsLessonList() throws Exception {
		AppHost.install(false);
		MainActivity main = AppHost.start();
		// Animals (lock 0) and Flowers (lock 1, the app unlocked)
		for (int pos : new int[] { 0, 2 }) {
			shadowOf(list(main)).performItemClick(pos);
			Intent intent = next(main);
			assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
			// Animals is app 1 and Flowers is app 2, matching the ids in maindata.xml.
			assertEquals(pos == 0 ? 1 : 2, intent.getIntExtra("appid", 0));
		}
	}

	@Test
	public void lessonListShowsSortedLessonsWithStepsDifficultyAndLocks() throws Exception {
		AppHost.install(false);
		MainActivity main = AppHost.start();
		shadowOf(list(main)).performItemClick(0);
		ListActivity lessons = Robolectric.buildActivity(ListActivity.class, next(main)).setup().get();
		assertEquals("How to draw: Animals", lessons.getTitle());
		ListView list = list(lessons);
		assertEquals("Cat/4 steps/Very easy;Fish/4 steps/Medium;Dog/3 steps/Easy;Horse/3 steps/Very hard;Bird/3 steps/Hard;",
				rows(list, "text", "text2", "ratedescr"));
		// Only the second row, Fish, shows its lock. Every other lesson's lock view is GONE.
		for (int i = 0; i < 5; i++)
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.imgLock).getVisibility());
		// An intent with appid 0 names no series, so ListActivity finishes at once.
		ListActivity none = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("appid", 0)).setup().get();
		assertTrue(none.isFinishing());
	}

	@Test
	public void menusOfBothListsOpenMoreAppsAndRating() throws Exception {
		AppHost.install(true);
		MainActivity main = AppHost.start();
		shadowOf(list(main)).performItemClick(0);
		Intent toList = next(main);
		for (int i = 0; i < 2; i++) {
			Activity a = i == 0 ? main : Robolectric.buildActivity(ListActivity.class, toList).setup().get();
			// The lock is set again before each list's pass, so each rate click is seen to clear
			// it.
			Global.isLocked = true;
			shadowOf(a).clickMenuItem(R.id.menu_more_apps);
			assertEquals("market://search?q=pub:Sytario", next(a).getData().toString());
			shadowOf(a).clickMenuItem(R.id.menu_rate_app);
			assertEquals("market://details?id=com.sytario.net.free", next(a).getData().toString());
			assertFalse(Global.isLocked);
			// Rating clears the lock both in Global and in the ItemsLock preference.
			assertFalse(a.getSharedPreferences("H2D_PREFS", 0).getBoolean("ItemsLock", true));
		}
	}

	@Test
	public void backAsksAndYesFinishesRateOnlyWhileLocked() throws Exception {
		AppHost.install(true);
		MainActivity main = AppHost.start();
		main.onBackPressed();
		// The neutral button is the rate choice. It opens the market and unlocks but does not
		// finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(Global.isLocked);
		assertEquals("market://details?id=com.sytario.net.free", next(main).getData().toString());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// Once unlocked, the exit dialog hides its neutral rate button, and "yes" finishes the
		// activity.
		assertEquals(View.GONE, exit.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsAreKeptAcrossStarts() throws Exception {
		AppHost.install(false);
		AppHost.start();
		String path = Global.LocalPath;
		// The activity is stopped before the globals are wiped, so whatever it does on stop has
		// run.
		Robolectric.buildActivity(MainActivity.class).setup().stop();
		// a new process
		Global.LocalPath = "";
		Global.UpdateURL = "";
		Global.isLocked = true;
		Global.LaunchCounter = 0;
		// A fresh LoaderActivity must read the path, URL, lock and launch counter back from
		// storage.
		Robolectric.buildActivity(LoaderActivity.class).setup();
		assertEquals(path, Global.LocalPath);
		assertEquals(AppHost.server.url(), Global.UpdateURL);
		assertFalse(Global.isLocked);
		assertEquals(2, Global.LaunchCounter);
	}

	@Test
	public void amazonPurchaseUnlocksSeriesOnlyWhenPaidAndRevokeLocksIt() throws Exception {
		AppHost.install(false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, AppHost.launch());
		// The flag is set before setup so onCreate already builds the store version, with its Buy
		// all row at position 1.
		c.get().amazonVersion = true;
		MainActivity main = c.setup().get();
		idle();
		ListView list = list(main);
		assertEquals("Animals;Buy all;Houses;Flowers;", rows(list, "text"));
		SharedPreferences prefs = main.getPreferences(Activity.MODE_PRIVATE);
		try {
			// An unpaid purchase request fails, so the series03 preference stays false.
			shadowOf(list).performItemClick(2);
			idle();
			assertFalse(prefs.getBoolean("series03", false));
			PurchasingManager.entitle("series03");
			shadowOf(list).performItemClick(2);
			idle();
			assertTrue(prefs.getBoolean("series03", false));
			PurchasingManager.revoke("series03");
			// Pausing and resuming lets the app ask for purchase updates. The revoked SKU then
			// clears the preference.
			c.pause().resume();
			idle();
			assertFalse(prefs.getBoolean("series03", true));
		} finally {
			// The store's paid and revoked sets are static and outlive this test, so revoking in
			// finally leaves series03 unpaid for other tests.
			PurchasingManager.revoke("series03");
		}
	}
}
