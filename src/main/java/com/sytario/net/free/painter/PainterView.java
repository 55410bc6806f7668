package com.sytario.net.free.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the picture through an image matrix, with the user's strokes over it. Strokes are kept in
 * picture coordinates and drawn through the same matrix, so they move and zoom with the picture.
 * They are drawn into their own layer, where erase strokes clear earlier strokes but never the
 * picture. ImageView's setAlpha(int) fades only the picture, so the strokes stay opaque.
 */
public class PainterView extends ImageView {
	private static final float TOUCH_TOLERANCE = 4;
	public Paint mPaint;
	private Paint drawPaint = new Paint();
	private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private ArrayList<DrawInf> paths = new ArrayList<DrawInf>();
	private ArrayList<DrawInf> undone = new ArrayList<DrawInf>();
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix inverse = new Matrix();
	private boolean drag = true;
	private boolean erase = false;
	private boolean zoom, moved;
	private Path mPath;
	private float mX, mY, oldDist, midX, midY;

	public PainterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		// Save and share read the drawing cache, which stays empty unless enabled.
		setDrawingCacheEnabled(true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xFF000000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.concat(matrix);
		for (DrawInf d : paths) {
			drawPaint.set(mPaint);
			drawPaint.setColor(d.color);
			drawPaint.setStrokeWidth(d.width);
			drawPaint.setXfermode(d.erase ? clearMode : null);
			if (d.isPath()) canvas.drawPath(d.path, drawPaint);
			else canvas.drawPoint(d.point.x, d.point.y, drawPaint);
		}
		canvas.restoreToCount(sc);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (drag) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				mX = x; mY = y;
				zoom = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10) {
					savedMatrix.set(matrix);
					midX = (event.getX(0) + event.getX(1)) / 2;
					midY = (event.getY(0) + event.getY(1)) / 2;
					zoom = true;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on the screen carries on dragging from where it is.
				int i = event.getActionIndex() == 0 ? 1 : 0;
				savedMatrix.set(matrix);
				mX = event.getX(i); mY = event.getY(i);
				zoom = false;
				break;
			case MotionEvent.ACTION_MOVE:
				matrix.set(savedMatrix);
				if (zoom) {
					float scale = spacing(event) / oldDist;
					matrix.postScale(scale, scale, midX, midY);
				} else matrix.postTranslate(x - mX, y - mY);
				setImageMatrix(matrix);
				break;
			}
			return true;
		}
		float[] p = {x, y};
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			matrix.invert(inverse);
			inverse.mapPoints(p);
			mPath = new Path();
			mPath.moveTo(p[0], p[1]);
			// The width is kept in picture units, so the stroke shows the chosen width at the zoom it is drawn at.
			paths.add(new DrawInf(mPath, mPaint.getColor(), mPaint.getStrokeWidth() / matrix.mapRadius(1), erase));
			undone.clear();
			mX = x; mY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mX) < TOUCH_TOLERANCE && Math.abs(y - mY) < TOUCH_TOLERANCE) break;
			float[] q = {mX, mY, (x + mX) / 2, (y + mY) / 2};
			inverse.mapPoints(q);
			mPath.quadTo(q[0], q[1], q[2], q[3]);
			mX = x; mY = y;
			moved = true;
			break;
		case MotionEvent.ACTION_UP:
			inverse.mapPoints(p);
			int last = paths.size() - 1;
			DrawInf d = paths.get(last);
			if (moved) mPath.lineTo(p[0], p[1]);
			else paths.set(last, new DrawInf(new Point((int) p[0], (int) p[1]), d.color, d.width, d.erase));
			break;
		}
		invalidate();
		return true;
	}

	private float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	public void colorChanged(int color) {
		mPaint.setColor(color);
	}

	public void setWidth(int width) {
		mPaint.setStrokeWidth(width);
	}

	public void dragMode() {
		drag = true;
	}

	public void editMode() {
		drag = false;
	}

	public void eraserMode() {
		erase = true;
	}

	public void paintMode() {
		erase = false;
	}

	public void Undo() {
		if (paths.isEmpty()) return;
		undone.add(paths.remove(paths.size() - 1));
		invalidate();
	}

	public void Redo() {
		if (undone.isEmpty()) return;
		paths.add(undone.remove(undone.size() - 1));
		invalidate();
	}

	public void clear() {
		paths.clear();
		undone.clear();
		invalidate();
	}

	/**
	 * Puts the picture back where it started, unmoved and unzoomed.
	 */
	public void resetMatrix() {
		matrix.reset();
		setImageMatrix(matrix);
	}
}
