/*
 * Calls CamaraPreview.FindCard directly on frames rendered by Frames, with the preview of a
 * launched CamaraView providing settings and state. find fixes every argument except
 * templateverify and dbl, and passes the frame size that Host gave the surface. The returned
 * string names each card twice, in mirror order when there are two cards, and is empty when
 * nothing is found.
 */
package com.rentenia.cardrecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FindCard on rendered frames, with the settings' defaults unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

	private CamaraPreview preview;

	@Before
	public void launch() {
		preview = Host.start(Robolectric.buildActivity(CamaraView.class)).preview;
	}

	private String find(int templateverify, int dbl, byte[] frame) {
		return preview.FindCard(Frames.WIDTH, Frames.HEIGHT, 3, 3, 1, 0, 1, 1, templateverify, 1, 1, dbl, frame);
	}

	@Test
	public void readsEachIndexOfRedAndBlackCardsTensAndTwoCards() throws Exception {
		// Red and black cards and tens, written T, are read at more than one frame layout; the
		// two-card frame 7c, 3h reads as 7c3h3h7c.
		assertEquals("AhAh", find(1, 0, Frames.frame(56, 0, "Ah")));
		assertEquals("KsKs", find(1, 0, Frames.frame(80, 12, "Ks")));
		assertEquals("TdTd", find(1, 0, Frames.frame(64, 0, "Td")));
		assertEquals("7c3h3h7c", find(1, 0, Frames.frame(64, 0, "7c", "3h")));
	}

	@Test
	public void emptyFramesAndBlotsGiveNothing() throws Exception {
		assertEquals("", find(1, 0, Frames.frame(64, 12)));
		// An X where the rank belongs: the nearest rank template is too far from it.
		byte[] blot = Frames.frame(64, 0, "Xh");
		assertEquals("", find(1, 0, blot));
		// With templateverify 0 the distance check is skipped, so the X is taken as its nearest
		// rank, K.
		assertEquals("KhKh", find(0, 0, blot));
	}

	@Test
	public void doubleRecognitionReadsTheSameAndFollowsItsSettingFrameByFrame() throws Exception {
		Host.pref("doubleRecog", "true");
		CamaraView view = Host.start(Robolectric.buildActivity(CamaraView.class));
		Host.startRecognizing(view);
		byte[] frame = Frames.frame(64, 0, "9d", "6s");
		Host.feed(view, frame);
		assertEquals(Arrays.asList("9d6s6s9d"), Host.drawn(view.overlay));
		// The setting is read again on each frame, so doubleRecog changes at the next frame
		// without a relaunch.
		Host.pref("doubleRecog", "false");
		Host.feed(view, frame);
		assertFalse(view.preview.doubleRecog);
	}
}
