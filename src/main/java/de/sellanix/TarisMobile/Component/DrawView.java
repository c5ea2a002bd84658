/*
 * Records finger strokes on a white off-screen bitmap and keeps every drawn point, then packs the
 * points into a Base64 text that getUnterschrift returns. Touch events call drawPoint, which
 * records and paints only while drawing is true, that is during moves and during the replay in
 * onSizeChanged. newPoint stores each point both in view pixels and scaled to a 240x92 grid. The
 * bitmap, canvas, size, scale factors and point list are static, so every instance shares them and
 * they outlive a recreated view. onSizeChanged creates the bitmap and the list, so touches, clear
 * and save depend on it having run.
 */
package de.sellanix.TarisMobile.Component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.iharder.Base64;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.DrawPoint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawView extends View {
	private Paint paint;
	private static Canvas canvas;

	private static Bitmap bitmap = null;

	private boolean drawing;
	private DrawPoint dp, dp2;

	/**
	 * mouseOutside is the flag copied into the next stored point: false for the first point of a
	 * segment and true for a point that joins the one before it; mouseOutside2 says whether a
	 * segment is open.
	 */
	private boolean mouseOutside, mouseOutside2;

	private static int bitmapWidth, bitmapHeight;
	private static ArrayList<DrawPoint> array = null;
	private DataOutputStream dos;

	private String Unterschrift;

	public String getUnterschrift() {
		return Unterschrift;
	}

	private static float scaleWidth, scaleHeight;

	public DrawView() {
		super(null);
	}

	public DrawView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		drawing = false;
		paint = new Paint();
		paint.setARGB(255, 0, 0, 0);
		mouseOutside = false;
		mouseOutside2 = false;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.WHITE);
		bitmapWidth = w;
		bitmapHeight = h;
		// Scaled points map the view onto a 240x92 grid. For example, w=480 gives 0.5, so x=300 is
		// stored as 150. They are set before the replay, so replayed points are scaled for the new
		// size.
		scaleWidth = 240 / ((float) w);
		scaleHeight = 92 / ((float) h);

		if (array == null) {
			array = new ArrayList<DrawPoint>();
		} else if (array.size() > 0) {
			final ArrayList<DrawPoint> tmparray = array;
			array = new ArrayList<DrawPoint>();
			// On the first layout the old size is 0, so the ratio falls back to 1; with ow=480 and
			// w=960, a stored x of 100 is redrawn at 200.
			final int oh = oldh > 0 ? oldh : h;
			final int ow = oldw > 0 ? oldw : w;
			// The replay needs drawing set, or drawPoint would skip every point; setting
			// mouseOutside2 from each stored flag makes drawPoint store the same flag again, so
			// segment breaks survive the resize.
			drawing = true;
			for (final DrawPoint p : tmparray) {
				mouseOutside2 = p.mouseOutside;
				drawPoint(p.point.x * (w / (float) ow), p.point.y * (h / (float) oh), false);
			}
			drawing = false;
			tmparray.clear();
		}

		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		try {
			canvas.drawBitmap(bitmap, 0, 0, null);
		} catch (final Exception e) {
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// A down event alone records nothing, because drawing is still false from the constructor
		// or the last up; only moves add points. Up closes the open segment so the next stroke
		// starts a new one.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawPoint(event.getX(), event.getY(), true);
			return true;
		case MotionEvent.ACTION_MOVE:
			drawing = true;
			drawPoint(event.getX(), event.getY(), true);
			return true;
		case MotionEvent.ACTION_UP:
			drawing = false;
			mouseOutside2 = false;
			return true;
		}
		return false;
	}

	private void drawPoint(final float x, final float y, final boolean invalidate) {
		try {
			paint.setARGB(255, 0, 0, 0);
			// Only the right and bottom edges are checked; crossing them closes the segment, so
			// the next point inside starts fresh instead of being joined across the gap.
			if ((x > bitmapWidth) || (y > bitmapHeight)) {
				mouseOutside2 = false;
			} else if (drawing) {

				if (!mouseOutside2) {
					mouseOutside = false;
					mouseOutside2 = true;
				} else {
					mouseOutside = true;
				}
				newPoint(x, y);
				final int s = array.size();
				if (s > 1) {
					dp2 = array.get(s - 1);
					// A point that continues a segment is joined by a line to the point before it;
					// the first point of a segment is painted as a single pixel.
					if (dp2.mouseOutside) {
						dp = array.get(s - 2);
						canvas.drawLine(dp2.point.x, dp2.point.y, dp.point.x,
								dp.point.y, paint);

					} else {
						dp = array.get(s - 1);
						canvas.drawRect(x, y, x + 1, y + 1, paint);
					}
				} else if (array.size() == 1) {
					dp = array.get(s - 1);
					canvas.drawRect(x, y, x + 1, y + 1, paint);
				}
			}
			if (invalidate) {
				invalidate();
			}
		} catch (final Exception e) {
		}

	}

	private void newPoint(final float x, final float y) {
		if ((x > bitmapWidth) || (y > bitmapHeight)) {
			return;
		}
		final DrawPoint np = new DrawPoint();
		// Coordinates are truncated, e.g. x=301.7 with scaleWidth 0.5 stores 301 and scaled 150.
		np.point.x = (int) x;
		np.point.y = (int) y;
		np.scaledPoint.x = (int) (scaleWidth * x);
		np.scaledPoint.y = (int) (scaleHeight * y);
		np.mouseOutside = mouseOutside;
		array.add(np);
	}

	public void clear() {
		if (canvas != null) {
			bitmap.eraseColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// Emptying the points as well makes a later save produce the empty string.
			array.clear();
			invalidate();
		}
	}

	/**
	 * Writes i as four bytes, low byte first.
	 */
	public void addInt(final int i) throws IOException {
		// dos exists only once save has created it; each write keeps the low eight bits, so 300
		// becomes 2C 01 00 00.
		dos.write(i);
		dos.write(i >> 8);
		dos.write(i >> 16);
		dos.write(i >> 24);
	}

	public void save() {
		if (array.size() == 0) {
			Unterschrift = "";
			return;
		}
		// 1000 is above any scaled coordinate, so the first point always replaces it.
		int minx = 1000, miny = 1000;
		for (final DrawPoint p : array) {
			if (p.scaledPoint.x < minx)
				minx = p.scaledPoint.x;
			if (p.scaledPoint.y < miny)
				miny = p.scaledPoint.y;
		}
		// Shifting by one less than the minimum makes the smallest coordinate 1, e.g. a minimum x
		// of 20 stores 20 as 1.
		minx--;
		miny--;

		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		dos = new DataOutputStream(byteArrayOutputStream);

		try {
			// The layout is a four-byte count, then per point x, y and a one-byte flag, 9 bytes
			// each: two points give 22 bytes.
			addInt(array.size());
			for (final DrawPoint p : array) {
				p.scaledPoint.x -= minx;
				p.scaledPoint.y -= miny;
				addInt(p.scaledPoint.x);
				addInt(p.scaledPoint.y);
				dos.writeBoolean(p.mouseOutside);
			}
			dos.flush();
			dos.close();
		} catch (final IOException e) {
			Log.e("DrawView", "", e);
		}

		String s = "", s2 = "";

		try {
			// stringified original encoded into Base64
			s = Base64.encodeBytes(byteArrayOutputStream.toByteArray(),
					Base64.URL_SAFE);

			// raw original encoded into Base64 bytes
			byte[] b = Base64
					.encodeBytesToBytes(byteArrayOutputStream.toByteArray());

			// now compress and stringify those bytes
			s2 = Base64.encodeBytes(b, Base64.GZIP);
		} catch (final IOException e) {
			Log.e("DrawView", "", e);
		}
		// the shorter variant is used; the prefix marks which one
		Unterschrift = s2.length() < s.length() ? "1" + s2 : "0" + s;
	}

}
