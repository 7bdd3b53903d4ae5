/*
 * Checks the string rules CamaraPreview applies to recognized cards: repeat detection, duplicate
 * removal, preflop hand names, spoken text, the preflop table and card counts. It also checks the
 * process modes built on them by feeding identical frames and reading the overlay after each
 * batch. Mode 0 is multi, 1 single, 2 update, 3 preflop and 4 raw. launch must come before feed,
 * since feed uses the view that launch sets, and each launch replaces it. cardCounts and
 * multiCards are static and keep values between tests, which is why counts are compared with their
 * starting value and multiCards is reset.
 */
package com.rentenia.cardrecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.ClipboardManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules applied to recognized strings, and the modes that rest on them, frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private CamaraView view;

	/** Launches in the given mode and starts recognizing. */
	private void launch(String mode) {
		Host.pref("processmode", mode);
		view = Host.start(Robolectric.buildActivity(CamaraView.class));
		Host.startRecognizing(view);
	}

	/** Feeds the frame of these cards (none: an empty frame) n times; returns what is drawn. */
	private List<String> feed(int n, String... cards) throws Exception {
		byte[] frame = Frames.frame(64, 0, cards);
		for (int i = 0; i < n; i++)
			Host.feed(view, frame);
		return Host.drawn(view.overlay);
	}

	@Test
	public void repeatsDuplicatesAndPreflopHands() {
		launch("4");
		CamaraPreview p = view.preview;
		// One card written twice is a repeat; AhKsKsAh, with two different cards, and a single
		// card are not.
		assertTrue(p.isRepeated("AhAh"));
		for (String s : new String[] { "AhKs", "AhKsKsAh", "Ah", "" })
			assertFalse(s, p.isRepeated(s));
		assertEquals("AhKs", p.removeDuplicates("AhKsKsAh"));
		// A pair gives its two ranks; otherwise the higher rank comes first, followed by s for the
		// same suit or o for different suits, so KhAh gives AKs and 9cTd gives T9o.
		assertEquals("QQ", p.convertPreflop("QdQhQhQd"));
		assertEquals("AKs", p.convertPreflop("KhAhAhKh"));
		assertEquals("T9o", p.convertPreflop("9cTdTd9c"));
		// One card twice, three cards or an empty string give null.
		for (String s : new String[] { "AhAh", "AhKsQdQdKsAh", "" })
			assertNull(s, p.convertPreflop(s));
		assertEquals("pair of sixes", CamaraPreview.spoken("66"));
		assertEquals("ace king suited", CamaraPreview.spoken("AKs"));
		assertEquals("ten of diamonds, two of clubs", CamaraPreview.spoken("Td2c"));
	}

	@Test
	public void preflopTableRowsAndCounts() {
		launch("4");
		CamaraPreview p = view.preview;
		// Rows run from AA at 0 to 22 at 168, and AKs and AKo are twelve rows apart.
		assertEquals(0, p.preflopIndex("AA"));
		assertEquals(1, p.preflopIndex("AKs"));
		assertEquals(13, p.preflopIndex("AKo"));
		assertEquals(168, p.preflopIndex("22"));
		assertEquals(85, p.preflopPercents[p.preflopIndex("AA")][0]);
		assertEquals(35, p.preflopPercents[p.preflopIndex("72o")][0]);
		// Column 0 is for 2 players, so AA's 85 is heads-up; a row's percentage never rises as
		// players are added.
		for (int[] row : p.preflopPercents)
			for (int players = 1; players < 9; players++)
				assertTrue(row[players] <= row[players - 1]);

		int hiLo = CamaraPreview.cardCounts[0], hiOptII = CamaraPreview.cardCounts[2];
		// Under Hi-Lo, A and K count -1 and 5 counts +1, so AhKs5d gives -1 and AKs gives -2, -3
		// in all. Under Hi-Opt II, A counts 0, K -2 and 5 +2, so the total is -2.
		p.storeResult("AhKs5d");
		p.storeResult("AKs");
		assertEquals(hiLo - 3, CamaraPreview.cardCounts[0]);
		assertEquals(hiOptII - 2, CamaraPreview.cardCounts[2]);
	}

	@Test
	public void singleModeShowsAndStoresAfterAgreeingFrames() throws Exception {
		launch("1");
		// The first frame is held; the second, agreeing frame shows Jh and stores it, which also
		// copies it to the clipboard.
		assertEquals(Collections.emptyList(), feed(1, "Jh"));
		assertEquals(Arrays.asList("Jh"), feed(1, "Jh"));
		assertEquals("Jh", ((ClipboardManager) view.getSystemService(CamaraView.CLIPBOARD_SERVICE)).getText());
	}

	@Test
	public void updateModeAddsNewCardsAndRemovesOnesSeenAgain() throws Exception {
		// Cleared so that no cards left by an earlier test are in the list.
		CamaraPreview.multiCards = null;
		launch("2");
		// A card seen again after empty frames is added if new and removed if already listed, so
		// Ah, then Ks, then Ah again leaves Ks.
		assertEquals(Arrays.asList("Ah"), feed(2, "Ah"));
		feed(3);
		assertEquals(Arrays.asList("AhKs"), feed(2, "Ks"));
		feed(3);
		assertEquals(Arrays.asList("Ks"), feed(2, "Ah"));
	}

	@Test
	public void preflopModeShowsTheHandAndItsPercentages() throws Exception {
		launch("3");
		// Preflop mode needs three agreeing frames. The first line is the hand, and the rest give
		// its percentages for 2 to 10 players, three per line, from its preflopPercents row.
		assertEquals(Collections.emptyList(), feed(2, "Ah", "Ks"));
		assertEquals(Arrays.asList("AKo", "2:65% 3:48% 4:39%", "5:32% 6:28% 7:24%", "8:22% 9:19% 10:17%"),
				feed(1, "Ah", "Ks"));
	}

	@Test
	public void multiModeRemovesDuplicatesAndWaitsForAgreeingFrames() throws Exception {
		launch("0");
		// Multi mode shows nothing after three frames and shows on the fourth, with the mirrored
		// string reduced to AhKs.
		assertEquals(Collections.emptyList(), feed(3, "Ah", "Ks"));
		assertEquals(Arrays.asList("AhKs"), feed(1, "Ah", "Ks"));
	}

	@Test
	public void missesClearTheTextAfterNonrecogmaxOrAtOnceInRawMode() throws Exception {
		launch("1");
		// With the default nonrecogmax, two empty frames keep 4c on screen and the third clears
		// it.
		feed(2, "4c");
		assertEquals(Arrays.asList("4c"), feed(2));
		assertEquals(Collections.emptyList(), feed(1));
		// Raw mode shows each frame's string at once and clears on the first miss.
		launch("4");
		assertEquals(Arrays.asList("4c4c"), feed(1, "4c"));
		assertEquals(Collections.emptyList(), feed(1));
	}

	@Test
	public void countLineShowsTheRunningCountOfTheChosenSystem() throws Exception {
		Host.pref("showcardcount", "true");
		Host.pref("cardcountype", "2");
		launch("1");
		// The count is read before feeding; storing 5d adds 2 under system 2, and the count line
		// follows the card.
		int count = CamaraPreview.cardCounts[2];
		assertEquals(Arrays.asList("5d", "Count is " + (count + 2)), feed(2, "5d"));
	}
}
