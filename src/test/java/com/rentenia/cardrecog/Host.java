/*
 * Drives CamaraView under Robolectric through the calls a device would make on its own: writing
 * settings, the speech engine's init, creating and sizing the surface, taps, autofocus completion
 * and preview frames. It also captures the text the overlay draws. Tests call start first, because
 * tap, startRecognizing and feed reach through view.preview and its camera. Settings go to the
 * application's default preferences, so a value written with pref stays for every view launched
 * later in the same test.
 */
package com.rentenia.cardrecog;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The part of a device that Robolectric leaves to its caller: the speech engine's ready call, the
 * preview surface, a tap, the camera's autofocus and preview frames, and reading what is drawn.
 */
final class Host {

	/** Writes a setting as the settings screen would: "true" and "false" as booleans. */
	static void pref(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Only the exact lowercase strings become booleans; anything else, numbers included, is
		// stored as a string, so processmode "1" is read back as a string.
		if (value.equals("true") || value.equals("false"))
			editor.putBoolean(key, Boolean.parseBoolean(value)).commit();
		else
			editor.putString(key, value).commit();
	}

	/** Launches CamaraView and does what a device does once it shows. */
	static CamaraView start(ActivityController<CamaraView> controller) {
		CamaraView view = controller.setup().get();
		// Tests that check spoken text depend on this success report having been delivered.
		view.onInit(TextToSpeech.SUCCESS);
		// Every registered callback gets surfaceCreated before the size is emitted, the order a
		// device follows; the size is Frames.WIDTH by Frames.HEIGHT, matching the rendered test
		// frames.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view.preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, Frames.WIDTH, Frames.HEIGHT);
		return view;
	}

	static void tap(CamaraView view) {
		// A single ACTION_DOWN at (1,1) counts as a tap; no ACTION_UP follows. From idle it
		// requests autofocus, and while recognizing it stops.
		view.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/** A tap while idle, and the camera's autofocus completing. */
	static void startRecognizing(CamaraView view) {
		tap(view);
		shadowOf(view.preview.camera).invokeAutoFocusCallback(true, view.preview.camera);
	}

	/** One preview frame from the camera, and the main looper run. */
	static void feed(CamaraView view, byte[] frame) {
		shadowOf(view.preview.camera).invokePreviewCallback(frame);
		// Idling the main looper runs whatever is queued on the main thread, so the overlay and
		// speech are up to date when feed returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines of text that the overlay draws. */
	static List<String> drawn(CardOverlay overlay) {
		List<String> lines = new ArrayList<String>();
		// The Canvas subclass records every drawText call in order and draws nothing; other
		// drawing goes to a 10 by 10 bitmap and is not captured, so an empty list means no text
		// was drawn.
		overlay.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				lines.add(text);
			}
		});
		return lines;
	}
}
