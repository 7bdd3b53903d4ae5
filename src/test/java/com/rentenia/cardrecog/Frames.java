/*
 * Draws test frames with java.awt on a dark background, each card a white strip. Every card's
 * index is drawn upright near the top and turned 180 degrees near the bottom. Optional seeded
 * noise follows, then conversion to a 640 x 480 NV21 byte array of the kind CardRecognizer reads.
 */
package com.rentenia.cardrecog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

/** Renders preview frames of white cards with their corner indices, from the font asset. */
final class Frames {

	static final int WIDTH = 640, HEIGHT = 480;

	/** Cards side by side ("Ah", "Td"), indices of the given size, noise of up to +-noise levels. */
	static BufferedImage image(int size, int noise, String... cards) throws Exception {
		// The path is relative, so tests must run with the module root as the working directory.
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/fonts/ChessCases.ttf"))
				.deriveFont((float) size);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setFont(font);
		// Cards are 3 x size wide and 20 pixels apart. At size 64 they start at x = 20, 232 and
		// 444, and a fourth would run past 640.
		int cardWidth = size * 3;
		for (int i = 0; i < cards.length; i++) {
			int x = 20 + i * (cardWidth + 20);
			g.setColor(Color.WHITE);
			g.fillRect(x, 10, cardWidth, HEIGHT - 20);
			g.setColor(Color.BLACK);
			// A ten is drawn as "10", two glyphs the recognizer must merge into one blob.
			String rank = cards[i].charAt(0) == 'T' ? "10" : cards[i].substring(0, 1);
			String suit = "\u2660\u2665\u2666\u2663".substring("shdc".indexOf(cards[i].charAt(1)))
					.substring(0, 1);
			// Each turn draws the index, then rotates the graphics 180 degrees about the card's
			// centre. The second rotation restores the transform for the next card.
			for (int turn = 0; turn < 2; turn++) {
				g.drawString(rank, x + size / 4, 10 + size);
				g.drawString(suit, x + size / 4, 10 + size * 2);
				g.rotate(Math.PI, x + cardWidth / 2.0, HEIGHT / 2.0);
			}
		}
		// A fixed seed, so every run draws the same noise.
		Random random = new Random(1);
		for (int y = 0; noise > 0 && y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				int v = image.getRaster().getSample(x, y, 0) + random.nextInt(2 * noise + 1) - noise;
				image.getRaster().setSample(x, y, 0, Math.max(0, Math.min(255, v)));
			}
		return image;
	}

	/** The image scaled to w x h, its luminance as the Y plane of an NV21 frame, chroma 128. */
	static byte[] nv21(BufferedImage image, int w, int h) {
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		scaled.createGraphics().drawImage(image, 0, 0, w, h, null);
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = scaled.getRGB(x, y);
				// Luma is 0.299 R + 0.587 G + 0.114 B in thousandths; the chroma bytes stay 128,
				// meaning no colour.
				frame[y * w + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
			}
		return frame;
	}

	static byte[] frame(int size, int noise, String... cards) throws Exception {
		return nv21(image(size, noise, cards), WIDTH, HEIGHT);
	}
}
