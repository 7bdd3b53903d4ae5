/*
 * A transparent view drawn over the camera preview that paints recognition text and optional point
 * markers. The text, the point arrays and most show flags are static. FrameProcessor therefore
 * sets text through static setters without holding an instance, and a new overlay inherits values
 * left by the previous one, since the constructor resets only some flags. setRecognitionState and
 * the hide and show methods change flags and call invalidate, and onDraw paints whatever the flags
 * enable.
 */
package com.rentenia.cardrecog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.SurfaceView;

public final class CardOverlay extends SurfaceView {

	private static String topText, percentLine1, percentLine2, percentLine3,
			countText;
	private static String[] labels;
	private Paint titlePaint, labelPaint, spacerPaint, linePaint, redPaint,
			greenPaint;

	/**
	 * With 480, cropRect spans (20,20) to (260,260) and the title text size is 480/16 = 30.
	 */
	private static int overlaySize = 480;
	private static int pointCount;
	private static boolean flagR = false;
	private static boolean holdFlag = false;
	private static boolean hideFlag = false;
	private static boolean showCircles = false;
	private static boolean showLines = false;
	private static boolean showTop = false;
	private static boolean showPercents = false;
	private static boolean showCount = false;
	private Typeface typeface;
	private float anchorX, anchorY;

	/**
	 * Only the first pointCount entries are drawn. A true pointFlags entry draws that point red;
	 * otherwise it is green.
	 */
	private static float[] pointsX = new float[10000];
	private static float[] pointsY = new float[10000];
	private static boolean[] pointFlags = new boolean[10000];

	private Paint textPaint = new Paint();
	private Camera.Size previewSize = null;
	
	Rect cropRect;
	
	private boolean clearRequested;
	private float[] cornerBuf, prevPoints;

	public CardOverlay(Context context) {
		super(context);

		cropRect = new Rect(20, 20, overlaySize/2+20, overlaySize/2+20);
		cornerBuf = new float[] { 0, 0, 0, 0 };
		prevPoints = new float[] { 0, 0, 0, 0 };
		clearRequested = false;
		
		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextSize(90);
		setWillNotDraw(false);
		// Static flags outlive earlier overlays, so these are reset for the new one.
		flagR = false;
		holdFlag = false;
		hideFlag = false;
		showTop = false;

		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
	}

	public static void setTopText(String val) {
		topText = val;
	}

	public static void setPercentLine1(String val) {
		percentLine1 = val;
	}

	public static void setPercentLine2(String val) {
		percentLine2 = val;
	}

	public static void setPercentLine3(String val) {
		percentLine3 = val;
	}

	public static boolean isHolding() {
		return holdFlag;
	}

	public static void setCountText(String val) {
		countText = val;
	}

	/**
	 * Clears hideFlag and redraws. AutoFocusHandler calls this once focusing ends.
	 */
	public final void hideStatus() {
		hideFlag = false;
		invalidate();
	}

	public final void setAnchor(float x, float y) {
		anchorX = x;
		anchorY = y;

		// linePaint exists only after setAnchor, and onDraw uses it when showLines is set.
		linePaint = new Paint();
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(5);
	}

	public final void setTypeface(Typeface typeface) {
		this.typeface = typeface;
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setTypeface(this.typeface);
		titlePaint.setTextSize(overlaySize / 16);
		titlePaint.setStyle(Paint.Style.FILL);
	}

	public final void setShowCount(boolean flag) {
		showCount = flag;
		invalidate();
	}

	/**
	 * Hiding sets clearRequested, so the next onDraw wipes the canvas. In preflop mode,
	 * FrameProcessor passes (true, true) to add the three percent lines under the top text.
	 */
	public final void setRecognitionState(boolean visible, boolean percentsVisible) {
		if (!visible)
			clearRequested = true;

		showTop = visible;
		showPercents = percentsVisible;

		invalidate();
	}

	public final void setLabels(String[] array) {
		labels = array;

		labelPaint = new Paint();
		labelPaint.setColor(Color.RED);

		spacerPaint = new Paint();
	}

	public final void hideCircles() {
		showCircles = false;
		invalidate();
	}

	public final void hideLines() {
		showLines = false;
		invalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		Camera.Size size = previewSize;
		if (showTop) {
			// Baselines are 100 px apart starting at y = 100, drawn with the 90 px white
			// textPaint.
			canvas.drawText(topText, 10, 100, textPaint);
			if (showCount && countText != null)
				canvas.drawText(countText, 10, 200, textPaint);
		}
		if (showPercents) {
			canvas.drawText(percentLine1, 10, 200, textPaint);
			canvas.drawText(percentLine2, 10, 300, textPaint);
			canvas.drawText(percentLine3, 10, 400, textPaint);
		}
		if (showCircles) {
			for (int i = 0; i < pointCount; i++) {

				if (pointFlags[i])
					canvas.drawCircle(pointsX[i], pointsY[i], 10, redPaint);
				else
					canvas.drawCircle(pointsX[i], pointsY[i], 10, greenPaint);
			}
		}
		if (showLines) {
			for (int i = 0; i < pointCount; i++) {
				// The modulo wraps the last point back to the first. With pointCount 4, i = 3
				// joins point 3 to point 0.
				canvas.drawLine(pointsX[i], pointsY[i], pointsX[(i + 1)
						% pointCount], pointsY[(i + 1) % pointCount], linePaint);
			}
		}
		if (clearRequested) {
			// This runs after everything else in the pass, so that pass ends fully transparent.
			// Resetting the flag limits the wipe to one pass.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			clearRequested = false;
		}
	}

}
