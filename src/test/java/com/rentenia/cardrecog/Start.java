/*
 * Runs the whole app on image files named in system properties and prints, after each image, the
 * overlay text, the action bar subtitle, everything spoken so far and the clipboard. Every pref.
 * property is written before launch, and the intent carries an optional action and type. Each
 * image is converted to NV21 at the preview's frame size and fed repeat times. Pressing back at
 * the end prints the activity's result code and its EXTRA_TEXT.
 */
package com.rentenia.cardrecog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app with Robolectric as its host: mvn -q test -Dtest=Start -Dframes=a.png,b.png
 * [-Drepeat=5] [-Dpref.KEY=VALUE ...] [-Daction=... -Dtype=...]. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The pref. prefix is removed, so -Dpref.processmode=1 writes processmode as "1".
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("pref."))
				Host.pref(key.substring(5), System.getProperty(key));
		// Without -Daction the app launches with ACTION_MAIN, and the type stays null unless
		// given.
		Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN))
				.setClass(app, CamaraView.class).setType(System.getProperty("type"));
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class, intent));
		Host.startRecognizing(view);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// frames must be given: an empty value splits into one empty name, which ImageIO.read
		// cannot open.
		for (String name : System.getProperty("frames", "").split(",")) {
			// Images are converted at the frame size the camera settings chose, so a videosize
			// pref changes the conversion.
			byte[] frame = Frames.nv21(ImageIO.read(new File(name)), view.preview.frameWidth,
					view.preview.frameHeight);
			// repeat defaults to 5, enough for the modes that wait for up to four agreeing frames.
			for (int i = 0; i < Integer.getInteger("repeat", 5); i++)
				Host.feed(view, frame);
			// The spoken list holds all text spoken so far, not just the text for this image.
			System.out.println(name + ": overlay " + Host.drawn(view.overlay) + "; subtitle \""
					+ view.getActionBar().getSubtitle() + "\"; spoken " + tts.getSpokenTextList()
					+ "; clipboard \"" + clipboard.getText() + "\"");
		}
		view.onBackPressed();
		// The result intent is null if the activity set none, and EXTRA_TEXT then prints as null.
		Intent result = shadowOf(view).getResultIntent();
		System.out.println("result " + (shadowOf(view).getResultCode() == CamaraView.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
				+ ", EXTRA_TEXT " + (result == null ? null : "\"" + result.getStringExtra(Intent.EXTRA_TEXT) + "\""));
	}
}
