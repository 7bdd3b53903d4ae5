/*
 * Exercises CamaraPreview through a CamaraView launched by Host: tapping to toggle recognition,
 * handing frame buffers back to the camera, speaking stored cards, and matching the settings
 * screen and the camera parameters to what the camera supports. withIsoTorchAndVideoFocus changes
 * the shadow camera before a launch so that it reports ISO values, torch flash and continuous
 * video focus; without it those entries are absent. Settings written through Host.pref carry
 * across launches within one test, which the speech loop relies on.
 */
package com.rentenia.cardrecog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** CamaraPreview's jobs: tap to recognize, speech, the settings screen and the camera settings. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	@Test
	public void tapFocusesThenFramesAreRecognizedAndASecondTapStops() throws Exception {
		// Frames fed before any tap are not recognized, so the overlay draws nothing.
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		byte[] frame = Frames.frame(64, 0, "Ah");
		Host.feed(view, frame);
		assertEquals(Collections.emptyList(), Host.drawn(view.overlay));

		// The first tap only asks for autofocus; recognition begins once the callback reports
		// success.
		Host.tap(view);
		assertTrue(shadowOf(view.preview.camera).hasRequestedAutoFocus());
		shadowOf(view.preview.camera).invokeAutoFocusCallback(true, view.preview.camera);
		Host.feed(view, frame);
		// With default settings a frame's result is shown as it is, and the raw string for one Ah
		// card is AhAh.
		assertEquals(Arrays.asList("AhAh"), Host.drawn(view.overlay));
		// The frame's buffer is handed back through addCallbackBuffer, so the camera has it to
		// fill with a later preview frame.
		assertTrue(shadowOf(view.preview.camera).getAddedCallbackBuffers().contains(frame));

		// A second tap stops recognizing and empties the overlay.
		Host.tap(view);
		assertEquals(Collections.emptyList(), Host.drawn(view.overlay));
	}

	@Test
	public void aFrameThatArrivesBeforeTheSettingsGoesBackToTheCamera() throws Exception {
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		Host.startRecognizing(view);
		// With preferences null, as before settings are loaded, the buffer must still go back to
		// the camera; otherwise later frames would have no buffer to fill.
		view.preview.preferences = null;
		byte[] frame = Frames.frame(64, 0, "Ah");
		Host.feed(view, frame);
		assertTrue(shadowOf(view.preview.camera).getAddedCallbackBuffers().contains(frame));
	}

	@Test
	public void aStoredCardIsSpokenOnlyWithSpeakResultOn() throws Exception {
		// Mode 1 is the single-card mode, where a card is stored once two frames agree.
		Host.pref("processmode", "1");
		for (String speak : new String[] { "true", "false" }) {
			Host.pref("speakresult", speak);
			CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
			Host.startRecognizing(view);
			// Two identical frames are needed before Kc is stored and, with speakresult on,
			// spoken.
			for (int i = 0; i < 2; i++)
				Host.feed(view, Frames.frame(64, 0, "Kc"));
			assertEquals(speak.equals("true") ? Arrays.asList("king of clubs") : Collections.emptyList(),
					shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		}
	}

	@Test
	public void settingsScreenShowsOnlyWhatTheCameraHas() {
		// A CamaraView is launched first so that the settings screen has camera capabilities to go
		// by; the default shadow camera has no flash modes, ISO values or continuous video focus,
		// so those entries are removed.
		Host.start(Robolectric.buildActivity(CamaraView.class)).finish();
		PreferenceActivity screen = Robolectric.buildActivity(preference.class).setup().get();
		assertNull(screen.findPreference("flashmode"));
		assertNull(screen.findPreference("continvidauto"));
		assertNull(screen.findPreference("isovalue"));
		// The video size list holds the default shadow camera's two preview sizes, as WIDTHxHEIGHT
		// strings.
		assertArrayEquals(new String[] { "320x240", "640x480" },
				((ListPreference) screen.findPreference("videosize")).getEntryValues());

		withIsoTorchAndVideoFocus();
		Host.start(Robolectric.buildActivity(CamaraView.class));
		screen = Robolectric.buildActivity(preference.class).setup().get();
		assertNotNull(screen.findPreference("flashmode"));
		assertNotNull(screen.findPreference("continvidauto"));
		// The ISO list follows the comma-separated iso-values parameter, in its order.
		assertArrayEquals(new String[] { "auto", "100", "400" },
				((ListPreference) screen.findPreference("isovalue")).getEntryValues());
	}

	@Test
	public void chosenSettingsReachTheCamera() {
		withIsoTorchAndVideoFocus();
		// Host.pref stores flashmode "true" as a boolean, and with torch supported it selects
		// FLASH_MODE_TORCH.
		Host.pref("videosize", "320x240");
		Host.pref("isovalue", "400");
		Host.pref("flashmode", "true");
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		Camera.Parameters parameters = view.preview.camera.getParameters();
		assertEquals(320, parameters.getPreviewSize().width);
		// frameWidth and frameHeight follow the chosen preview size; only their product is
		// checked, so either orientation passes.
		assertEquals(320 * 240, view.preview.frameWidth * view.preview.frameHeight);
		assertEquals("400", parameters.get("iso"));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		// continvidauto is left unset, and the focus mode is not continuous video even though the
		// camera supports it.
		assertFalse(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode()));
	}

	/** The camera that the app opens next supports ISO, torch and continuous video focus. */
	private static void withIsoTorchAndVideoFocus() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		shadowOf(parameters).setSupportedFocusModes("auto", "continuous-video");
		// iso-values is a raw key, set as a comma-separated list because Camera.Parameters has no
		// typed setter for ISO.
		parameters.set("iso-values", "auto,100,400");
		// Released so that CamaraView can open the camera itself.
		camera.release();
	}
}
