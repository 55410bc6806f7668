/*
 * Drives a lesson end to end under Robolectric with native graphics: AppHost installs and starts
 * the app, the series list opens the lesson list, and a tapped row's intent builds CanvasActivity.
 * The tests then step through the Cat lesson, draw on its PainterView, save and share. Robolectric
 * records started activities instead of launching them, so each next screen is built from the
 * intent taken from the shadow.
 */
package com.sytario.net.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sytario.net.free.painter.ColorPickerView;
import com.sytario.net.free.painter.PainterView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opening a lesson, stepping through it, drawing, saving and sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {

	/** The Animals lessons (Cat, Fish, Dog, Horse, Bird by order), reached from the series list. */
	private static ListActivity lessons() throws Exception {
		// Unlocked install: ItemsLock is false, which lets lock-1 rows open straight away in
		// openLesson.
		AppHost.install(false);
		MainActivity main = AppHost.start();
		// The series list's row 0 starts the lesson list; its intent is then read back from the
		// shadow.
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
		return Robolectric.buildActivity(ListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps a lesson row; the intent it started, or null. */
	private static Intent open(ListActivity list, int row) {
		shadowOf(list.lstMain).performItemClick(row);
		// Null when the tap started nothing, for example when it would have shown a prompt
		// instead.
		return shadowOf(list).getNextStartedActivity();
	}

	/** The Cat lesson (4 steps) on the screen. */
	private static CanvasActivity cat() throws Exception {
		return Robolectric.buildActivity(CanvasActivity.class, open(lessons(), 0)).setup().get();
	}

	private static void touch(View v, int action, float x, float y) {
		// A single-pointer event, so PainterView's two-finger zoom branch never runs here.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void swipe(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 50);
		// Moves at x = 30, 50, 70, 90 and 110. Each step of 20 px is past PainterView's 4 px
		// tolerance, so in paint mode every move adds a curve segment; in drag mode the picture
		// ends 100 px to the right.
		for (int x = 30; x <= 110; x += 20) touch(v, MotionEvent.ACTION_MOVE, x, 50);
		touch(v, MotionEvent.ACTION_UP, 110, 50);
	}

	/** Presses the latest dialog's positive button; its answer runs on the main looper. */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pixel(View v, int x, int y) {
		// The whole view is drawn into a fresh bitmap, so the picture, its alpha and the stroke
		// layer all count in the sampled pixel.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	@Test
	public void openLesson() throws Exception {
		ListActivity list = lessons();
		Intent cat = open(list, 0);
		assertEquals(CanvasActivity.class.getName(), cat.getComponent().getClassName());
		assertEquals(1, cat.getIntExtra("appid", 0));
		assertEquals(1, cat.getIntExtra("lessonid", 0));
		assertEquals("Cat", cat.getStringExtra("title"));
		assertEquals(2, open(list, 2).getIntExtra("lessonid", 0)); // lock 1, app not locked
		assertEquals(4, open(list, 4).getIntExtra("lessonid", 0)); // lock 3, no survey
		// A survey offered and taken for Bird (as the prompt's yes leaves it) opens it for good,
		// though a new survey comes.
		list.onPollfishSurveyReceived();
		// The field is private, hence reflection. It is set to 4, the same key mapLocks is read
		// with below.
		Field survey = ListActivity.class.getDeclaredField("nCurrentSurvey");
		survey.setAccessible(true);
		survey.setInt(list, 4);
		list.onPollfishSurveyCompleted();
		list.onPollfishSurveyReceived();
		assertEquals(0, (int) list.mapLocks.get(4)); // else the tap below would hang in the prompt
		assertEquals(4, open(list, 4).getIntExtra("lessonid", 0));
	}

	@Test
	public void stepThrough() throws Exception {
		CanvasActivity c = cat();
		View next = c.findViewById(R.id.btnNext), prev = c.findViewById(R.id.btnPrev);
		// Four steps are numbered 0 to 3, so three clicks on next reach the last step, where next
		// is hidden.
		assertEquals("Cat 0 / 3", c.getTitle().toString());
		for (int i = 0; i < 3; i++) next.performClick();
		assertEquals("Cat 3 / 3", c.getTitle().toString());
		assertEquals(View.INVISIBLE, next.getVisibility());
		Bitmap shown = ((BitmapDrawable) CanvasActivity.imgMain.getDrawable()).getBitmap();
		// Compares pixels with the step image in the lesson folder the launch unpacked under
		// Global.LocalPath.
		assertTrue(shown.sameAs(BitmapFactory.decodeFile(Global.LocalPath + "/app01/lesson01/step_03.png")));
		prev.performClick();
		assertEquals("Cat 2 / 3", c.getTitle().toString());
		assertEquals(View.VISIBLE, next.getVisibility());
		prev.performClick();
		prev.performClick();
		assertFalse(c.isFinishing());
		// Prev has already gone 3→2→1→0, and one more prev at step 0 finishes the activity.
		prev.performClick();
		assertTrue(c.isFinishing());
	}

	@Test
	public void draw() throws Exception {
		CanvasActivity c = cat();
		PainterView v = CanvasActivity.imgMain;
		// Drag mode moves the picture; the magnifier puts it back.
		swipe(v);
		// PainterView starts in drag mode, so the swipe translates the matrix by 100 px instead of
		// painting.
		assertFalse(v.getImageMatrix().isIdentity());
		c.findViewById(R.id.btnMagnifier).performClick();
		assertTrue(v.getImageMatrix().isIdentity());

		c.btnDrag.performClick();
		assertEquals(c.getString(R.string.toast_paint), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, c.btnUndo.getVisibility());
		assertEquals(View.VISIBLE, c.btnSave.getVisibility());
		c.btnDrag.performClick();
		assertEquals(c.getString(R.string.toast_drag), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, c.btnSave.getVisibility());

		// Opening the width bar also leaves drag mode, so a swipe paints.
		View widthBar = c.findViewById(R.id.width_bar);
		c.findViewById(R.id.btnWidth).performClick();
		assertEquals(View.VISIBLE, widthBar.getVisibility());
		c.findViewById(R.id.line_20).performClick();
		assertEquals(20, v.mPaint.getStrokeWidth(), 0);
		assertEquals(View.GONE, widthBar.getVisibility());
		// (60, 50) lies on the swipe's path along y = 50 from 10 to 110, inside the 20-px-wide
		// stroke.
		int before = pixel(v, 60, 50);
		swipe(v);
		assertNotEquals(before, pixel(v, 60, 50));
		c.findViewById(R.id.btnClear).performClick();
		ok();
		// The strokes are drawn in their own layer, so clearing them returns the pixel to the
		// picture alone.
		assertEquals(before, pixel(v, 60, 50));

		SeekBar opacity = (SeekBar) c.findViewById(R.id.seekBar);
		c.findViewById(R.id.btnOpacity).performClick();
		assertEquals(View.VISIBLE, opacity.getVisibility());
		opacity.setProgress(40);
		// The expected 153 equals 255 × 60 / 100 at progress 40.
		assertEquals(153, v.getImageAlpha());

		// A colour taken on the wheel (its right side) becomes the paint's.
		c.findViewById(R.id.btnColor).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Lets pending main-looper work run, including the dialog's layout, so picker has a size
		// to aim at.
		shadowOf(Looper.getMainLooper()).idle();
		View picker = d.findViewById(R.id.picker);
		float x = picker.getWidth() * 0.9f, y = picker.getHeight() / 2f;
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		touch(picker, MotionEvent.ACTION_MOVE, x, y);
		touch(picker, MotionEvent.ACTION_UP, x, y);
		int color = ((ColorPickerView) picker).getColor();
		// The paint starts opaque black, so any other colour shows that the pick reached it;
		// selecting also closes the dialog.
		assertNotEquals(0xFF000000, color);
		assertEquals(color, v.mPaint.getColor());
		assertFalse(d.isShowing());
	}

	@Test
	public void save() throws Exception {
		CanvasActivity c = cat();
		// With storage removed the file goes to the app's files folder; with storage mounted it
		// goes to the public Pictures folder.
		for (String state : new String[] {Environment.MEDIA_REMOVED, Environment.MEDIA_MOUNTED}) {
			ShadowEnvironment.setExternalStorageState(state);
			c.btnSave.performClick();
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("My cat\nv2");
			ok();
			File dir = Environment.MEDIA_MOUNTED.equals(state)
				? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : c.getFilesDir();
			// From "My cat\nv2": the space and the newline both become underscores, and ".png" is
			// added.
			File f = new File(dir, "My_cat_v2.png");
			// Same width as the view, so the whole view was saved, not just the picture.
			assertEquals(CanvasActivity.imgMain.getWidth(), BitmapFactory.decodeFile(f.getPath()).getWidth());
			assertEquals(c.getString(R.string.toast_save) + f, ShadowToast.getTextOfLatestToast());
		}
		// A name whose folder isn't there can't be saved: no crash and no "Saved" toast.
		int toasts = ShadowToast.shownToastCount();
		c.btnSave.performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Cat 1/2");
		ok();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void share() throws Exception {
		// Set before the activity starts, so sharing writes into the public Pictures folder
		// checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CanvasActivity c = cat();
		c.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "how2draw.png");
		assertTrue(f.length() > 0);
		assertEquals(f.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Same form as mTools.getMarketURI, built from this package's name.
		assertEquals("market://details?id=com.sytario.net.free", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
