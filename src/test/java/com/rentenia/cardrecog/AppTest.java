/*
 * Robolectric tests that build CamaraView through its lifecycle. They check the layout and the
 * subtitle for two process modes, the exit when no camera opens, and the menu items. They also
 * check the result returned to a GET_CONTENT caller. Setup and frame feeding go through Host, with
 * frames rendered by Frames.
 */
package com.rentenia.cardrecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** CamaraView's jobs: start, no camera, the menu, and the result handed back. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Implements(Camera.class)
	public static class NoCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("no camera");
		}
	}

	@Test
	public void launchShowsPreviewAndOverlayWithTheModeSubtitle() {
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		ViewGroup layout = (ViewGroup) view.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) layout.getChildAt(0);
		// The preview is the first child of the content frame and the overlay the second, so the
		// overlay draws on top.
		assertSame(view.preview, frame.getChildAt(0));
		assertSame(view.overlay, frame.getChildAt(1));
		assertTrue(shadowOf(view.preview.camera).isPreviewing());
		assertEquals("Idle in raw card mode - not Speaking, touch to stop", view.getActionBar().getSubtitle());
		assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// Set before the second activity is built, so only that activity reads mode 3.
		Host.pref("processmode", "3");
		view = Robolectric.buildActivity(CamaraView.class).setup().get();
		assertEquals("Idle in preflop card mode - Speaking, touch to stop", view.getActionBar().getSubtitle());
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void withoutACameraItToastsAndFinishes() {
		CamaraView view = Robolectric.buildActivity(CamaraView.class).setup().get();
		assertTrue(ShadowToast.showedToast(view.getString(R.string.no_camera)));
		assertTrue(view.isFinishing());
	}

	@Test
	public void settingsAndHelpItems() {
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		// Menu items are clicked by id: 3 opens settings, 4 the about dialog and 5 exits, as the
		// checks show.
		shadowOf(view).clickMenuItem(3);
		Intent settings = shadowOf(view).getNextStartedActivity();
		assertEquals("com.example.cardrecog.PREFERENCE", settings.getAction());
		assertEquals(preference.class.getName(),
				view.getPackageManager().resolveActivity(settings, 0).activityInfo.name);

		shadowOf(view).clickMenuItem(4);
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(view.getString(R.string.about_message), message.getText().toString());
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void exitAndBackCancelBeforeACardIsStored() {
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		shadowOf(view).clickMenuItem(5);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		assertTrue(view.isFinishing());
		view = Host.start(Robolectric.buildActivity(CamaraView.class));
		view.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		// Backing out sets only the cancel code, with no result intent.
		assertNull(shadowOf(view).getResultIntent());
	}

	@Test
	public void getContentLaunchGetsTheStoredCardBackOnExitAndPause() throws Exception {
		Host.pref("processmode", "1");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("application/x-chess-fen");
		// Runs the same case twice, leaving once by the exit item and once by pausing. Each way
		// must return the card as EXTRA_TEXT with RESULT_OK.
		for (int exit = 0; exit < 2; exit++) {
			ActivityController<CamaraView> controller = Robolectric.buildActivity(CamaraView.class, intent);
			CamaraView view = Host.start(controller);
			Host.startRecognizing(view);
			for (int i = 0; i < 2; i++)
				Host.feed(view, Frames.frame(64, 0, "Qd"));
			if (exit == 0)
				shadowOf(view).clickMenuItem(5);
			else
				controller.pause();
			assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
			assertEquals("Qd", shadowOf(view).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
