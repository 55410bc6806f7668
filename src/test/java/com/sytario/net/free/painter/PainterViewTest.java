/*
 * A Robolectric test with native graphics that drives PainterView by touch events over a white
 * 100x100 picture. It checks that drag mode moves the picture while edit mode draws, and covers
 * undo and redo, dots, the eraser, picture opacity and clear. pixel() renders the whole view into
 * a new bitmap on each call, so every check sees the view's current state.
 */
package com.sytario.net.free.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterViewTest {

	private static void touch(View v, int action, float x, float y) {
		// Builds an event with down and event time 0 and no meta keys, and dispatches it as a real
		// touch.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A horizontal drag at y from x0 to x1. */
	private static void swipe(View v, float x0, float x1, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y);
		// Moves are sent every 20 pixels after x0, so 10 to 90 sends moves at 30, 50, 70 and 90
		// before the up.
		for (float x = x0 + 20; x <= x1; x += 20) touch(v, MotionEvent.ACTION_MOVE, x, y);
		touch(v, MotionEvent.ACTION_UP, x1, y);
	}

	private static int pixel(View v, int x, int y) {
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp.getPixel(x, y);
	}

	@Test
	public void strokeRules() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PainterView v = new PainterView(activity, null);
		Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		v.setImageBitmap(white);
		v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// Measure and layout give the view its 100x100 size. Without them it would draw nothing.
		v.layout(0, 0, 100, 100);

		// Drag mode moves the picture and draws nothing.
		swipe(v, 10, 50, 50);
		// Dragging 40 pixels right shifts the picture, so the area left of it is no longer white.
		// resetMatrix puts the picture back.
		assertNotEquals(Color.WHITE, pixel(v, 20, 50));
		v.resetMatrix();
		assertEquals(Color.WHITE, pixel(v, 50, 50));

		v.editMode();
		swipe(v, 10, 90, 50);
		assertEquals(Color.BLACK, pixel(v, 50, 50));
		v.Undo();
		assertEquals(Color.WHITE, pixel(v, 50, 50));
		v.Redo();
		assertEquals(Color.BLACK, pixel(v, 50, 50));
		// The drawing cache shows the redone stroke too, not only a fresh draw.
		assertEquals(Color.BLACK, v.getDrawingCache().getPixel(50, 50));

		// A tap draws a dot.
		touch(v, MotionEvent.ACTION_DOWN, 20, 20);
		touch(v, MotionEvent.ACTION_UP, 20, 20);
		assertEquals(Color.BLACK, pixel(v, 20, 20));

		// An erase stroke takes the paint off but leaves the picture.
		v.eraserMode();
		// A 20-pixel eraser over the same line removes the black stroke and shows the white
		// picture.
		v.setWidth(20);
		swipe(v, 10, 90, 50);
		assertEquals(Color.WHITE, pixel(v, 50, 50));
		// Back in paint mode, Undo takes back the erase stroke, so the black line returns.
		v.paintMode();
		v.Undo();
		assertEquals(Color.BLACK, pixel(v, 50, 50));

		// The opacity fades the picture only.
		v.setAlpha(51);
		// Alpha 51 of 255 fades the picture to a pixel alpha below 100, while the stroke stays
		// fully black.
		assertTrue(Color.alpha(pixel(v, 50, 80)) < 100);
		assertEquals(Color.BLACK, pixel(v, 50, 50));
		v.setAlpha(255);

		v.clear();
		assertEquals(Color.WHITE, pixel(v, 50, 50));
		assertEquals(Color.WHITE, pixel(v, 20, 20));
		// Redo after clear brings no stroke back.
		v.Redo();
		assertEquals(Color.WHITE, pixel(v, 50, 50));
	}
}
