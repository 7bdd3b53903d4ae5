/*
 * Reads card indices from the Y plane of an NV21 frame. The public read converts the bytes to
 * luminance, optionally blurs them, and sets an ink threshold from the brightest pixel. The inner
 * read binarizes, optionally opens the image, and reads it both upright and turned. readIndices
 * gets blobs from blobs, scales each with sample and matches it to the nearest template. It then
 * pairs each rank glyph with a suit glyph below it into a two-letter code. All methods are static
 * and keep no state between calls.
 */
package com.rentenia.cardrecog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the corner indices of playing cards from a frame's luminance. Dark ink is split into blobs,
 * each blob is scaled onto a square grid and takes the nearest template, and a rank with a suit
 * directly below it is one index. The frame is read as it is and turned 180 degrees, so a whole card
 * gives its code twice.
 */
final class CardRecognizer {

	/**
	 * A glyph index below 13 is a rank, RANKS.charAt(glyph); 13 to 16 is a suit,
	 * SUITS.charAt(glyph - 13). T stands for ten.
	 */
	static final String RANKS = "A23456789TJQK";
	static final String SUITS = "shdc";
	/**
	 * GRID 10 gives 100 cells, so MAX_DIFF is 25. Every template and sample is 10 rows of 10
	 * joined by 9 spaces, 109 characters, compared position by position.
	 */
	private static final int GRID = 10;
	// A blob whose nearest template differs in more cells than this is no glyph.
	private static final int MAX_DIFF = GRID * GRID / 4;
	// One template a line, rows of the grid separated by spaces, '#' for ink: the ranks in RANKS
	// order, then the suits in SUITS order. Made from the glyphs of fonts/ChessCases.ttf.
	private static final String[] TEMPLATES = {
		"....##.... ...####... ...####... ...####... ..##..##.. ..##..##.. .########. .########. .##....##. .#......#.",
		"..#####... ..######.. ......##.. ......##.. ......##.. .....##... ....##.... ...##..... ..######.. ..######..",
		"..#####... ..######.. ......##.. ......##.. ...####... ....####.. ......##.. ......##.. ..######.. ..#####...",
		".....##... ....####.. ....####.. ...#####.. ..##.###.. ..##.###.. .########. ..#######. .....###.. ......#...",
		"..#####... ..#####... ..##...... ..#####... ..######.. ......##.. ......###. ......##.. ..######.. ..#####...",
		"....####.. ...#####.. ..##...... ..#####... .#######.. .###..##.. .###..###. ..##..##.. ..######.. ...####...",
		"..######.. ..######.. ......##.. .....##... .....##... ....###... ....##.... ....##.... ...##..... ...##.....",
		"...####... ..######.. ..##..##.. ..##..##.. ..######.. ..######.. ..##..##.. .###..###. ..######.. ...####...",
		"...####... ..######.. ..##..##.. .###..###. ..##..###. ..#######. ...#####.. ......##.. ..#####... ..####....",
		".......... .#.....#.. ###...#### .##..##.## .##..##..# .##..##..# .##..##.## ####..#### .##....#.. ..........",
		".....#.... .....##... .....##... .....##... .....##... .....##... .....##... .....##... ....##.... ...###....",
		"...####... ..######.. .##....##. .##....##. .##....##. .##....##. .##....##. ..######.. ...####... ......##..",
		".##...##.. .##..###.. .##.###... .#####.... .####..... .####..... .##.##.... .##..##... .##...##.. .##....##.",
		"....##.... ...####... ..######.. ..######.. .########. #########. ########## .########. .########. ....##....",
		".###..###. ########## ########## ########## ########## .########. ..######.. ..######.. ...####... ....##....",
		"....##.... ...####... ..######.. ..######.. .########. .########. ..######.. ...####... ...####... ....##....",
		"...####... ...####... ..######.. ...####... .########. ########## ########## ########## .########. ....##...."
	};

	/**
	 * Inclusive bounding box: x0 = 3 and x1 = 5 make it 3 wide. readIndices sets glyph to the
	 * nearest template.
	 */
	private static final class Blob {
		int x0, y0, x1, y1, glyph;

		int width() {
			return x1 - x0 + 1;
		}

		int height() {
			return y1 - y0 + 1;
		}
	}

	/**
	 * The codes of the indices in the frame's luminance. With twice, it is read again with another
	 * ink threshold, and "" is returned when the two readings differ.
	 */
	static String read(byte[] frame, int width, int height, int smoothing, int erodeDilate,
			boolean filter, boolean verifyTemplate, boolean verifySize, boolean twice) {
		int n = width * height;
		// The first width * height bytes of NV21 are luminance; & 0xff turns signed bytes into 0
		// to 255.
		int[] lum = new int[n];
		for (int i = 0; i < n; i++)
			lum[i] = frame[i] & 0xff;
		if (filter && smoothing > 0)
			lum = blur(blur(lum, width, height, smoothing, 1, 0), width, height, smoothing, 0, 1);
		// Ink is darker than the given eighths of the brightest pixel, the card's white.
		int brightest = 0;
		for (int i = 0; i < n; i++)
			brightest = Math.max(brightest, lum[i]);
		// Thresholds stay in eighths to avoid division. With a brightest pixel of 240, the first
		// pass takes ink below 180 and the second below 210. If the two readings differ, neither
		// is returned.
		String result = read(lum, width, height, erodeDilate, verifyTemplate, verifySize, brightest * 6);
		if (twice && !result.equals(read(lum, width, height, erodeDilate, verifyTemplate, verifySize,
				brightest * 7)))
			return "";
		return result;
	}

	/** Reads the luminance as it is and turned 180 degrees, ink below threshold / 8. */
	private static String read(int[] lum, int width, int height, int erodeDilate,
			boolean verifyTemplate, boolean verifySize, int threshold) {
		int n = width * height;
		boolean[] ink = new boolean[n];
		for (int i = 0; i < n; i++)
			ink[i] = lum[i] * 8 < threshold;
		for (int i = 0; i < erodeDilate; i++)
			ink = morph(morph(ink, width, height, false), width, height, true);
		boolean[] turned = new boolean[n];
		for (int i = 0; i < n; i++)
			turned[i] = ink[n - 1 - i];
		return readIndices(ink, width, height, verifyTemplate, verifySize)
				+ readIndices(turned, width, height, verifyTemplate, verifySize);
	}

	/** A box blur of radius r along one direction (dx, dy). */
	private static int[] blur(int[] lum, int w, int h, int r, int dx, int dy) {
		int[] out = new int[lum.length];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int sum = 0, count = 0;
				// count is at least 1, since k = 0 is always inside; near the edges fewer pixels
				// are averaged instead of padding.
				for (int k = -r; k <= r; k++) {
					int xx = x + k * dx, yy = y + k * dy;
					if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
						sum += lum[yy * w + xx];
						count++;
					}
				}
				out[y * w + x] = sum / count;
			}
		return out;
	}

	/** Erodes (a pixel stays ink only if its four neighbours are) or dilates (ink if any is). */
	private static boolean[] morph(boolean[] ink, int w, int h, boolean dilate) {
		boolean[] out = new boolean[ink.length];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				// Pixels outside the frame count as no ink, so erosion clears the border pixels.
				boolean l = x > 0 && ink[i - 1], r = x < w - 1 && ink[i + 1];
				boolean u = y > 0 && ink[i - w], d = y < h - 1 && ink[i + w];
				out[i] = dilate ? ink[i] || l || r || u || d : ink[i] && l && r && u && d;
			}
		return out;
	}

	private static List<Blob> blobs(boolean[] ink, int w, int h) {
		List<Blob> blobs = new ArrayList<Blob>();
		boolean[] seen = new boolean[ink.length];
		int[] stack = new int[ink.length];
		for (int start = 0; start < ink.length; start++) {
			if (!ink[start] || seen[start])
				continue;
			Blob b = new Blob();
			// Pixels are scanned in raster order, so the start lies on the blob's top row and y0
			// never needs lowering; the fill updates the other three sides.
			b.x0 = b.x1 = start % w;
			b.y0 = b.y1 = start / w;
			int top = 0;
			// An 8-connected fill with an explicit stack. seen is set on push, so each pixel is
			// pushed once and n slots suffice.
			stack[top++] = start;
			seen[start] = true;
			while (top > 0) {
				int p = stack[--top], x = p % w, y = p / w;
				b.x0 = Math.min(b.x0, x);
				b.x1 = Math.max(b.x1, x);
				b.y1 = Math.max(b.y1, y);
				for (int yy = Math.max(y - 1, 0); yy <= Math.min(y + 1, h - 1); yy++)
					for (int xx = Math.max(x - 1, 0); xx <= Math.min(x + 1, w - 1); xx++) {
						int q = yy * w + xx;
						if (ink[q] && !seen[q]) {
							seen[q] = true;
							stack[top++] = q;
						}
					}
			}
			blobs.add(b);
		}
		// Glyphs side by side, such as the "1" and "0" of a ten, are read as one.
		for (int i = 0; i < blobs.size(); i++)
			for (int j = blobs.size() - 1; j > i; j--) {
				Blob a = blobs.get(i), b = blobs.get(j);
				int overlap = Math.min(a.y1, b.y1) - Math.max(a.y0, b.y0);
				int gap = Math.max(a.x0, b.x0) - Math.min(a.x1, b.x1);
				// Boxes merge when their rows overlap by more than three quarters of the taller
				// height and the horizontal gap is positive but under a third of it. Example:
				// boxes x 10-13 and x 18-30, both y 0-39, have overlap 39 > 30 and gap 5 < 13, so
				// they become one box x 10-30.
				if (overlap > Math.max(a.height(), b.height()) * 3 / 4 && gap > 0
						&& gap < Math.max(a.height(), b.height()) / 3) {
					a.x0 = Math.min(a.x0, b.x0);
					a.x1 = Math.max(a.x1, b.x1);
					a.y0 = Math.min(a.y0, b.y0);
					a.y1 = Math.max(a.y1, b.y1);
					blobs.remove(j);
					// Setting j to the size restarts the inner scan, so the grown box is tested
					// again against every blob after i.
					j = blobs.size();
				}
			}
		return blobs;
	}

	/** The blob's ink scaled onto the grid, centred, keeping its aspect; '#' for ink. */
	private static String sample(boolean[] ink, int w, Blob b) {
		// The longer side spans the grid. A 20 x 40 blob gets s = 4 and a 40 x 40 window centred
		// on its box; sample points outside the box count as empty.
		float s = Math.max(b.width(), b.height()) / (float) GRID;
		float ox = (b.x0 + b.x1 + 1) / 2f - GRID * s / 2, oy = (b.y0 + b.y1 + 1) / 2f - GRID * s / 2;
		StringBuilder cells = new StringBuilder();
		for (int gy = 0; gy < GRID; gy++) {
			for (int gx = 0; gx < GRID; gx++) {
				int count = 0;
				// Each cell takes nine points on a 3 x 3 raster and is ink when at least three of
				// them are.
				for (int k = 0; k < 9; k++) {
					int x = (int) (ox + (gx + (k % 3 + 0.5f) / 3) * s);
					int y = (int) (oy + (gy + (k / 3 + 0.5f) / 3) * s);
					if (x >= b.x0 && x <= b.x1 && y >= b.y0 && y <= b.y1 && ink[y * w + x])
						count++;
				}
				cells.append(count >= 3 ? '#' : '.');
			}
			cells.append(gy < GRID - 1 ? " " : "");
		}
		return cells.toString();
	}

	private static String readIndices(boolean[] ink, int w, int h, boolean verifyTemplate,
			boolean verifySize) {
		List<Blob> glyphs = new ArrayList<Blob>();
		for (Blob b : blobs(ink, w, h)) {
			// Keeps heights from 8 to a quarter of the frame height and widths up to a quarter of
			// its width: in a 640 x 480 frame, heights 8 to 120 and widths up to 160.
			if (verifySize && (b.height() < 8 || b.height() > h / 4 || b.width() > w / 4))
				continue;
			String cells = sample(ink, w, b);
			int best = Integer.MAX_VALUE;
			for (int t = 0; t < TEMPLATES.length; t++) {
				int diff = 0;
				for (int c = 0; c < cells.length(); c++)
					if (cells.charAt(c) != TEMPLATES[t].charAt(c))
						diff++;
				// Strict less-than keeps the earlier template on a tie, so a rank wins over a suit
				// with the same score.
				if (diff < best) {
					best = diff;
					b.glyph = t;
				}
			}
			// With verifyTemplate off, every blob is kept with its nearest glyph, however poor the
			// match.
			if (!verifyTemplate || best <= MAX_DIFF)
				glyphs.add(b);
		}
		// Reading order: rows from the top, each from the left.
		glyphs.sort((a, b) -> Math.abs(a.y0 - b.y0) < a.height() / 2 ? a.x0 - b.x0 : a.y0 - b.y0);
		StringBuilder codes = new StringBuilder();
		for (Blob rank : glyphs) {
			// Suit glyphs start no code themselves. Each rank takes the first suit, in reading
			// order, that starts below it within half the rank's height and whose centre is within
			// half that height sideways. A rank without such a suit is dropped.
			if (rank.glyph >= RANKS.length())
				continue;
			for (Blob suit : glyphs) {
				int gap = suit.y0 - rank.y1;
				int shift = (suit.x0 + suit.x1 - rank.x0 - rank.x1) / 2;
				if (suit.glyph >= RANKS.length() && gap >= 0 && gap < rank.height() / 2
						&& Math.abs(shift) < rank.height() / 2) {
					codes.append(RANKS.charAt(rank.glyph)).append(SUITS.charAt(suit.glyph - RANKS.length()));
					break;
				}
			}
		}
		return codes.toString();
	}
}
