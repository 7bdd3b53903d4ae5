/*
 * Shows the camera preview and drives card reading from it. The constructor records what the
 * camera supports into static fields. surfaceCreated then applies the saved preferences within
 * those limits, queues one NV21 buffer and hands frames to PreviewFrameHandler. A tap starts
 * autofocus through AutoFocusHandler, onFocusComplete turns recognizing on, and the next tap turns
 * it off. storeResult, announceResult, convertPreflop and preflopIndex turn a recognized string
 * into clipboard text, running counts, speech and a preflop table row. setDefaultPrefs must run
 * before the surface is created, because surfaceCreated reads preferences.
 */
package com.rentenia.cardrecog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The camera preview. It starts the preview with the chosen settings, turns a tap into autofocus and
 * then recognition, holds the state that FrameProcessor works on, and the rules that it applies to
 * each recognized string.
 */
public final class CamaraPreview extends SurfaceView implements SurfaceHolder.Callback {

	static String multiCards = null;
	static boolean skipTiming = false;

	// Tags of each rank in CardRecognizer.RANKS order, one row a counting system: Hi-Lo, Hi-Opt I,
	// Hi-Opt II, Omega II, Zen, as offered by the cardcountype setting.
	private static final int[][] countTags = {
			{ -1, 1, 1, 1, 1, 1, 0, 0, 0, -1, -1, -1, -1 },
			{ 0, 0, 1, 1, 1, 1, 0, 0, 0, -1, -1, -1, -1 },
			{ 0, 1, 1, 2, 2, 1, 1, 0, 0, -2, -2, -2, -2 },
			{ 0, 1, 1, 2, 2, 2, 1, 0, -1, -2, -2, -2, -2 },
			{ -1, 1, 1, 2, 2, 2, 1, 0, 0, -2, -2, -2, -2 } };
	// The running count of each system, kept while the app runs.
	static int[] cardCounts = new int[countTags.length];

	// Ranks from high to low, the order of preflop hands.
	private static final String HIGH = "AKQJT98765432";
	private static final String[] RANK_NAMES = { "ace", "two", "three", "four", "five", "six",
			"seven", "eight", "nine", "ten", "jack", "queen", "king" };
	private static final String[] SUIT_NAMES = { "spades", "hearts", "diamonds", "clubs" };
	// Whole percent of showdowns won against 1 to 9 random hands, a tie counted as a share. One line a
	// row of the 13 x 13 grid of ranks in HIGH order, hands split by '/': pairs on the diagonal,
	// suited above it (row the higher rank), offsuit below (column the higher rank).
	private static final String[] PREFLOP_TABLE = {
		"85 73 64 56 49 44 39 35 31/67 51 41 35 31 28 25 23 21/66 50 40 34 29 26 23 21 19/65 48 38 32 28 25 22 20 18/65 47 37 31 27 24 21 19 17/63 44 34 28 24 21 19 17 15/62 44 33 27 23 20 18 16 15/61 42 32 26 22 19 17 16 14/60 41 31 25 22 19 17 15 14/60 41 32 26 22 19 17 16 14/59 41 31 25 22 19 17 16 14/58 40 30 25 21 19 17 15 14/57 39 29 24 21 18 16 15 14",
		"65 48 39 32 28 24 22 19 17/82 69 58 50 43 37 33 29 26/63 47 38 32 28 25 23 21 19/62 46 37 31 27 24 21 19 18/62 45 36 30 26 23 20 19 17/60 42 33 27 23 20 18 16 15/58 40 31 25 21 19 16 15 14/58 39 30 24 21 18 16 14 13/57 38 29 24 20 17 16 14 13/56 37 28 23 19 17 15 14 12/55 37 27 22 19 17 15 13 12/54 36 27 22 19 16 15 13 12/53 35 26 21 18 16 14 13 12",
		"64 47 37 31 26 23 20 18 16/62 44 35 29 25 22 19 17 15/80 65 53 45 38 32 28 25 22/60 44 36 30 26 23 21 19 17/59 43 35 29 25 22 20 18 17/58 41 32 26 23 20 18 16 15/56 39 30 24 21 18 16 14 13/54 37 28 23 19 17 15 13 12/54 36 27 22 18 16 14 13 12/53 35 26 21 18 16 14 12 11/52 34 26 21 18 15 14 12 11/51 33 25 20 17 15 13 12 11/50 33 24 20 17 15 13 12 11",
		"64 45 35 29 24 21 18 16 14/61 43 34 28 24 20 18 16 14/58 41 33 27 23 20 17 15 14/77 61 49 40 34 28 25 22 19/58 42 34 29 25 22 20 18 16/56 40 31 26 22 20 18 16 15/54 37 29 24 20 18 16 14 13/52 35 27 22 19 16 15 13 12/51 33 25 21 17 15 13 12 11/50 33 25 20 17 15 13 12 11/49 32 24 19 16 14 13 12 11/48 31 23 19 16 14 13 11 11/47 30 23 18 16 14 12 11 10",
		"63 44 34 27 23 20 17 15 13/60 42 32 26 22 19 17 15 13/57 40 31 26 22 19 16 14 13/55 39 31 25 22 19 16 15 13/75 58 45 36 30 25 22 19 17/54 39 31 26 22 20 18 16 15/52 37 29 24 21 18 16 15 14/51 35 27 22 19 16 15 13 12/49 33 25 20 17 15 13 12 11/47 31 23 19 16 14 12 11 10/47 30 23 18 16 14 12 11 10/46 29 22 18 15 13 12 11 10/45 29 21 17 15 13 12 11 10",
		"61 42 31 25 20 17 15 13 11/58 39 29 23 19 16 14 12 11/55 37 28 23 19 16 14 12 11/53 36 28 23 19 16 14 12 11/52 36 28 23 19 16 14 13 11/72 53 41 33 27 22 19 17 16/51 36 28 24 20 18 16 15 13/49 34 27 22 19 17 15 14 13/47 32 25 20 17 15 14 12 11/46 30 23 19 16 14 12 11 10/44 28 21 17 15 13 11 10 9/43 28 21 17 14 12 11 10 9/42 27 20 16 14 12 11 10 9",
		"60 40 30 23 19 16 14 12 10/56 37 27 21 17 15 13 11 9/54 35 26 21 17 14 12 10 9/52 34 26 20 17 14 12 11 9/50 33 25 20 17 14 13 11 10/48 33 25 20 17 14 12 11 10/69 50 38 30 24 20 18 16 14/48 34 27 22 19 17 15 14 13/46 32 25 21 18 16 14 13 12/44 30 23 19 16 14 13 12 11/43 28 21 18 15 13 12 11 10/41 26 20 16 14 12 11 10 9/40 26 19 16 13 12 10 9 9",
		"59 39 29 22 18 15 13 11 10/55 36 26 20 17 14 12 10 9/52 33 24 19 15 12 11 9 8/50 32 23 18 15 12 11 9 8/48 31 23 18 15 13 11 10 9/46 31 23 18 15 13 11 10 9/45 30 23 18 15 13 11 10 9/66 47 35 27 22 19 16 15 14/45 32 25 21 18 16 14 13 12/44 30 23 19 17 15 13 12 11/42 28 22 18 15 14 12 11 10/40 26 20 16 14 12 11 10 9/38 24 18 15 13 11 10 9 8",
		"58 38 28 21 17 15 13 11 10/54 35 25 19 16 13 11 10 8/51 32 23 18 14 12 10 9 8/48 30 21 16 13 11 9 8 7/46 29 21 16 13 11 10 8 7/45 29 21 16 13 11 10 9 8/43 28 21 17 14 12 10 9 8/42 28 21 17 14 12 11 10 9/63 43 31 24 20 17 15 14 13/43 30 24 20 17 15 14 13 12/41 29 22 18 16 14 13 12 11/40 27 20 17 15 13 12 11 10/38 25 19 15 13 12 11 10 9",
		"58 38 28 22 18 15 13 12 10/53 34 24 19 15 13 11 9 8/50 31 22 17 14 12 10 8 7/47 29 21 16 13 11 9 8 7/44 27 19 15 12 10 8 7 6/43 27 19 15 12 10 8 7 7/41 26 19 15 12 10 9 8 7/40 26 20 16 13 11 10 9 8/40 27 20 16 13 11 10 9 8/60 40 29 22 18 16 14 13 12/41 29 23 19 16 15 14 13 12/40 27 21 18 15 14 13 12 11/38 25 20 16 14 13 11 11 10",
		"57 37 27 21 17 15 13 11 10/53 33 24 18 15 12 10 9 8/49 30 22 17 13 11 9 8 7/46 28 20 15 12 10 9 7 7/43 26 19 14 11 9 8 7 6/41 25 17 13 10 9 7 6 6/40 25 18 14 11 9 8 7 6/38 24 18 14 11 10 8 8 7/38 25 18 14 12 10 9 8 8/38 25 19 15 13 11 10 9 8/57 37 26 21 17 15 14 13 12/39 26 20 17 15 13 12 11 10/37 25 19 16 14 12 11 10 10",
		"56 36 26 21 17 14 12 11 10/51 32 23 18 14 12 10 9 8/48 30 21 16 13 11 9 8 7/45 27 19 15 12 10 8 7 6/43 26 18 14 11 9 8 7 6/40 24 17 13 10 8 7 6 5/38 22 16 12 10 8 7 6 5/37 23 16 12 10 8 7 6 6/36 23 17 13 11 9 8 7 6/36 23 17 14 11 10 9 8 7/35 23 16 13 11 9 8 8 7/54 34 24 19 16 15 13 13 12/36 24 18 15 13 12 11 10 9",
		"55 35 25 20 16 14 12 10 9/51 31 22 17 14 12 10 9 8/47 29 20 15 13 10 9 8 7/44 27 19 14 11 10 8 7 6/42 25 17 13 11 9 7 7 6/39 23 16 12 10 8 7 6 5/37 22 15 11 9 8 6 6 5/35 20 14 11 9 7 6 5 5/34 21 15 11 9 8 7 6 5/34 21 15 12 10 9 8 7 6/33 21 15 12 10 8 7 7 6/32 20 14 11 9 8 7 6 6/50 31 22 18 15 14 13 12 12"
	};
	/**
	 * Indexed [row * 13 + col][opponents - 1], where row and column are positions in HIGH. So
	 * preflopPercents[0][0] is the table's first number, AA against one hand, 85.
	 */
	static final int[][] preflopPercents = new int[169][9];
	static {
		// Each row is split on '/' into 13 hands and each hand on spaces into 9 numbers. Every
		// line must hold exactly 13 hands of 9 numbers, or the class fails to initialize with an
		// index or number format error.
		for (int row = 0; row < 13; row++) {
			String[] hands = PREFLOP_TABLE[row].split("/");
			for (int col = 0; col < 13; col++) {
				String[] percents = hands[col].split(" ");
				for (int players = 0; players < 9; players++)
					preflopPercents[row * 13 + col][players] = Integer.parseInt(percents[players]);
			}
		}
	}

	/**
	 * Static, so it outlives a single preview. A tap sets it when it starts autofocus, and only
	 * resetFocus clears it, so a second tap cannot start another focus while one is running.
	 */
	private static boolean focusing = false;
	/**
	 * The constructor fills these from the camera's parameters, and each new preview overwrites
	 * them. The static getters below return these same arrays.
	 */
	private static boolean flashModeSupported, continuousVideoFocusSupported;
	private static String[] isoValues, videoSizeValues;

	CardOverlay overlay;
	Camera camera;
	/**
	 * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
	 * posts it.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final FrameProcessor frameProcessor = new FrameProcessor(this);
	private final PreviewFrameHandler previewFrameHandler = new PreviewFrameHandler(this);
	private final AutoFocusHandler autoFocusHandler = new AutoFocusHandler(this);
	SharedPreferences preferences;
	boolean recognizing, processing, doubleRecog, matchFound;
	byte[] frameData;
	/**
	 * Preview size as read back in surfaceCreated; the buffer queued there is sized from it.
	 */
	int frameWidth, frameHeight;
	String recogResult;
	int noRecogCount;
	String[] tallyStrings = new String[10];
	int[] tallyCounts = new int[10];
	int tallySize;
	long startTime, endTime, elapsedSecs, totalSecs, frameCount;

	private Activity activity;
	private ClipboardManager clipboard;
	private Context context;
	private boolean fromGetContent, speakResult, hasResult;
	private SharedPreferences prefs;
	private File path, path2;
	private String lastText;
	private TextToSpeech tts;

	public CamaraPreview(CamaraView context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);

		// Only reads capabilities here; settings are applied later, in surfaceCreated.
		Camera.Parameters parameters = camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		flashModeSupported = flashModes != null
				&& flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		List<String> focusModes = parameters.getSupportedFocusModes();
		continuousVideoFocusSupported = focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		// A comma-separated vendor key. When the camera does not report it, isoValues stays null
		// and the ISO setting is skipped.
		String iso = parameters.get("iso-values");
		isoValues = iso == null ? null : iso.split(",");
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		videoSizeValues = new String[sizes.size()];
		// Each size becomes a "WxH" string, e.g. "640x480", the same form the videosize preference
		// is compared in.
		for (int i = 0; i < sizes.size(); i++)
			videoSizeValues[i] = sizes.get(i).width + "x" + sizes.get(i).height;
	}

	static boolean isFlashModeSupported() {
		return flashModeSupported;
	}

	static boolean isContinuousVideoFocusSupported() {
		return continuousVideoFocusSupported;
	}

	static String[] getIsoValues() {
		return isoValues;
	}

	/**
	 * Returns the very array getIsoValues returns, so labels and stored values are the same
	 * strings.
	 */
	static String[] getIsoEntries() {
		return isoValues;
	}

	static String[] getVideoSizeValues() {
		return videoSizeValues;
	}

	static String[] getVideoSizeEntries() {
		return videoSizeValues;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Camera.Parameters parameters = camera.getParameters();
		String size = preferences.getString("videosize", null);
		// A saved size is applied only when the camera listed it, so any other value is ignored.
		// For example, "1280x720" splits into 1280 and 720.
		if (size != null && Arrays.asList(videoSizeValues).contains(size)) {
			String[] wh = size.split("x");
			parameters.setPreviewSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
		}
		if (flashModeSupported && preferences.getBoolean("flashmode", false))
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		if (continuousVideoFocusSupported && preferences.getBoolean("continvidauto", false))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		String iso = preferences.getString("isovalue", null);
		if (iso != null && isoValues != null && Arrays.asList(isoValues).contains(iso))
			parameters.set("iso", iso);
		camera.setParameters(parameters);

		// The size is read back rather than taken from the preference, so it is also right when no
		// size was saved.
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		frameWidth = previewSize.width;
		frameHeight = previewSize.height;
		// NV21 is a full-size Y plane plus a quarter-size interleaved VU plane, 12 bits a pixel,
		// so 640x480 needs 460800 bytes. With setPreviewCallbackWithBuffer only queued buffers are
		// filled, so after this one frame no more arrive until the buffer is queued again.
		camera.addCallbackBuffer(new byte[frameWidth * frameHeight * 3 / 2]);
		camera.setPreviewCallbackWithBuffer(previewFrameHandler);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down action of a gesture acts. Returning true for the rest consumes them, so
		// this view keeps receiving the gesture.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		// A tap while recognizing only stops recognition and clears the overlay's state; it does
		// not refocus on the same tap.
		if (recognizing) {
			recognizing = false;
			overlay.setRecognitionState(false, false);
		} else if (!focusing) {
			focusing = true;
			camera.autoFocus(autoFocusHandler);
		}
		return true;
	}

	void onFocusComplete() {
		// Recognition starts only after a focus, and this flag is what a later tap checks to stop
		// it.
		recognizing = true;
	}

	static void resetFocus() {
		focusing = false;
	}

	void releaseCamera() {
		// Preview stops before the callback is cleared and the camera released. After this the
		// camera field holds a released camera that must not be used.
		camera.stopPreview();
		camera.setPreviewCallbackWithBuffer(null);
		camera.release();
		// A released camera never completes a focus that was under way.
		resetFocus();
	}

	/**
	 * Recognizes the card indices in an NV21 frame, e.g. "AhAh" for one card. history, historyaccum,
	 * cedges and supressred are accepted and unused: this pipeline has no such step.
	 */
	String FindCard(int width, int height, int smoothing, int history, int historyaccum, int cedges,
			int erodedilatevalue, int filterimage, int templateverify, int sizeverify, int supressred,
			int dbl, byte[] frame) {
		// An int flag counts as on only when it is exactly 1; any other value is off.
		return CardRecognizer.read(frame, width, height, smoothing, erodedilatevalue, filterimage == 1,
				templateverify == 1, sizeverify == 1, dbl == 1);
	}

	void readConf() {
		doubleRecog = preferences.getBoolean("doubleRecog", false);
	}

	/** True when s is its first half twice, as one card's two indices give ("AhAh"). */
	boolean isRepeated(String s) {
		// Odd lengths never match, since the halves differ in length: "AhA" compares "A" with
		// "hA". The empty string gives false.
		int half = s.length() / 2;
		return s.length() > 0 && s.substring(0, half).equals(s.substring(half));
	}

	String removeDuplicates(String s) {
		StringBuilder cards = new StringBuilder();
		// Steps two characters at a time, so a trailing odd character is dropped, and the first
		// copy of each code is kept. Rank and suit letters are disjoint, so a match can only start
		// at a card boundary. Example: "AhKsAh" gives "AhKs".
		for (int i = 0; i + 1 < s.length(); i += 2)
			if (cards.indexOf(s.substring(i, i + 2)) < 0)
				cards.append(s, i, i + 2);
		return cards.toString();
	}

	/** Two distinct cards as a preflop hand ("QQ", "AKs", "AKo"), else null. */
	String convertPreflop(String s) {
		// Duplicates go first, so a card read twice ("AhAhKsKs") still counts as two cards. One
		// card, or three or more distinct cards, give null.
		String cards = removeDuplicates(s);
		if (cards.length() != 4)
			return null;
		// A lower index in HIGH is a higher rank, so the minimum comes first. "KsAs" gives a = 1
		// and b = 0, hand "AK", and with equal suits "AKs". Equal ranks return the pair with no
		// suffix: "QhQd" gives "QQ".
		int a = HIGH.indexOf(cards.charAt(0)), b = HIGH.indexOf(cards.charAt(2));
		String hand = "" + HIGH.charAt(Math.min(a, b)) + HIGH.charAt(Math.max(a, b));
		if (a == b)
			return hand;
		return hand + (cards.charAt(1) == cards.charAt(3) ? "s" : "o");
	}

	int preflopIndex(String hand) {
		// Suited hands and pairs use row = higher rank and column = lower; offsuit hands swap them
		// to land below the diagonal. "AKs" gives 0*13+1 = 1, "AKo" gives 1*13+0 = 13, and "QQ"
		// gives 2*13+2 = 28.
		int high = HIGH.indexOf(hand.charAt(0)), low = HIGH.indexOf(hand.charAt(1));
		if (hand.endsWith("o"))
			return low * 13 + high;
		return high * 13 + low;
	}

	void storeResult(String result) {
		clipboard.setText(result);
		// Every character is tried as a rank. Suit letters and the s or o of a preflop hand are
		// not ranks and add nothing. Example "Kh": K is index 12, which adds -1 to Hi-Lo and -2 to
		// Omega II.
		for (int i = 0; i < result.length(); i++) {
			int rank = CardRecognizer.RANKS.indexOf(result.charAt(i));
			for (int system = 0; rank >= 0 && system < cardCounts.length; system++)
				cardCounts[system] += countTags[system][rank];
		}
		hasResult = true;
	}

	void announceResult(String result) {
		// Silent when speaking is off or no TextToSpeech was set. QUEUE_FLUSH drops any speech
		// still queued, so only the newest result is heard.
		if (speakResult && tts != null)
			tts.speak(spoken(result), TextToSpeech.QUEUE_FLUSH, null);
	}

	/** "ace of hearts, king of spades"; a preflop hand as "ace king suited" or "pair of queens". */
	static String spoken(String result) {
		StringBuilder words = new StringBuilder();
		// A rank as the second character marks a preflop hand, since a card code has a suit there.
		// Pairs add "es" after a name ending in x, so "66" gives "pair of sixes". RANK_NAMES
		// follows RANKS order.
		if (result.length() > 1 && CardRecognizer.RANKS.indexOf(result.charAt(1)) >= 0) {
			String high = RANK_NAMES[CardRecognizer.RANKS.indexOf(result.charAt(0))];
			if (result.charAt(0) == result.charAt(1))
				return "pair of " + high + (high.endsWith("x") ? "es" : "s");
			return high + " " + RANK_NAMES[CardRecognizer.RANKS.indexOf(result.charAt(1))]
					+ (result.endsWith("s") ? " suited" : " offsuit");
		}
		// Otherwise the string is read two characters per card, with SUIT_NAMES in SUITS order:
		// "Td" gives "ten of diamonds".
		for (int i = 0; i + 1 < result.length(); i += 2)
			words.append(i > 0 ? ", " : "")
					.append(RANK_NAMES[CardRecognizer.RANKS.indexOf(result.charAt(i))]).append(" of ")
					.append(SUIT_NAMES[CardRecognizer.SUITS.indexOf(result.charAt(i + 1))]);
		return words.toString();
	}

	boolean hasResult() {
		return hasResult;
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	void setOverlay(CardOverlay overlay) {
		this.overlay = overlay;
	}

	void setClipboard(ClipboardManager clipboard) {
		this.clipboard = clipboard;
	}

	void refreshContext() {
		context = getContext();
	}

	void setFromGetContent(boolean fromGetContent) {
		this.fromGetContent = fromGetContent;
	}

	void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	void setDefaultPrefs(SharedPreferences preferences) {
		this.preferences = preferences;
		// readConf is skipped for null, which leaves doubleRecog as it was.
		if (preferences != null)
			readConf();
	}

	void setPath(File path) {
		this.path = path;
	}

	void setPath2(File path2) {
		this.path2 = path2;
	}

	void setLastText(String lastText) {
		this.lastText = lastText;
	}

	void setTts(TextToSpeech tts) {
		this.tts = tts;
	}

	void setSpeakResult(boolean speakResult) {
		this.speakResult = speakResult;
	}
}
