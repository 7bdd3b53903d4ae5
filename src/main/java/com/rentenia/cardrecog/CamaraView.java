/*
 * Runs the camera recognition screen in landscape. onCreate loads resources, the card font, the
 * clipboard and two preference stores, sets a one-time doubleRecog default and starts
 * text-to-speech. Each onResume reads the processing mode and speech setting to choose the
 * action-bar subtitle, opens the camera, stacks a CamaraPreview under a CardOverlay in a
 * FrameLayout and hands both of them the shared objects. onPause reverses this by detaching
 * everything and dropping both views, so the pair exists only between onResume and onPause. The
 * exit menu item, the back key and onPause all set the activity result the same way from the
 * clipboard text.
 */
package com.rentenia.cardrecog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class CamaraView extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Rebuilt around a newly opened camera on every onResume and set to null in onPause.
	 */
	CamaraPreview preview = null;
	FrameLayout layout;

	private String resultText = null;
	CardOverlay overlay = null;
	File path, path2;

	private String[] helpArray;
	private String appName;

	/**
	 * These static fields are reassigned by each onCreate and shared by every instance of this
	 * activity.
	 */
	private static Typeface typeface;
	private static ClipboardManager clipboard;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor ed;
	private static SharedPreferences.Editor defaults_ed;
	private static Context context;
	private TextToSpeech mTts;

	private boolean defaults_set;

	private Activity activity;
	private boolean has_recognized_card;
	private boolean from_get_content;
	private String last_text;
	/**
	 * After onResume, at most one of single, update, preflop and raw is true. All four false is
	 * the multi case, which any processmode other than 1 to 4 reaches.
	 */
	boolean speak_result, single_mode, update_mode, preflop_mode, raw_mode;

	SharedPreferences preferences;

	/**
	 * Subtitle texts by state, mode and speech setting; onResume picks from the idle ones.
	 */
	private final String recogSingleSpeak = "Recognizing in single card mode - Speaking, touch to stop";
	private final String recogMultiSpeak = "Recognizing in multi card mode - Speaking, touch to stop";
	private final String recogPreflopSpeak = "Recognizing in preflop card mode - Speaking, touch to stop";
	private final String recogUpdateSpeak = "Recognizing in update card mode - Speaking, touch to stop";
	private final String recogRawSilent = "Recognizing in raw card mode - not Speaking, touch to stop";
	private final String idleSingleSpeak = "Idle in single card mode - Speaking, touch to stop";
	private final String idleMultiSpeak = "Idle in multi card mode - Speaking, touch to stop";
	private final String idlePreflopSpeak = "Idle in preflop card mode - Speaking, touch to stop";
	private final String idleUpdateSpeak = "Idle in update card mode - Speaking, touch to stop";
	private final String recogSingleSilent = "Recognizing in single card mode - not Speaking, touch to stop";
	private final String recogMultiSilent = "Recognizing in multi card mode - not Speaking, touch to stop";
	private final String recogPreflopSilent = "Recognizing in preflop card mode - not Speaking, touch to stop";
	private final String recogUpdateSilent = "Recognizing in update card mode - not Speaking, touch to stop";
	private final String idleSingleSilent = "Idle in single card mode - not Speaking, touch to stop";
	private final String idleMultiSilent = "Idle in multi card mode - not Speaking, touch to stop";
	private final String idlePreflopSilent = "Idle in preflop card mode - not Speaking, touch to stop";
	private final String idleUpdateSilent = "Idle in update card mode - not Speaking, touch to stop";
	private final String idleRawSilent = "Idle in raw card mode - not Speaking, touch to stop";

	/**
	 * Camera.open() opens the first back-facing camera. Any exception is printed and null is
	 * returned, which onResume treats as having no camera.
	 */
	private static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids are those added in onCreateOptionsMenu: 3 is settings, 4 is help and 5 is exit.
		// Ids 2 and 6 are consumed without action.
		switch (item.getItemId()) {
		case 5:
			// The caller gets RESULT_OK only when the preview reports a result, with the clipboard
			// text or an empty string when the clipboard holds no text; otherwise it gets
			// RESULT_CANCELED.
			has_recognized_card = preview.hasResult();

			if (has_recognized_card) {
				Intent intent = new Intent();
				if (clipboard.hasText())
					resultText = clipboard.getText().toString();
				else
					resultText = "";
				intent.putExtra(Intent.EXTRA_TEXT, resultText);
				setResult(RESULT_OK, intent);
			} else
				setResult(RESULT_CANCELED);

			this.finish();
			return true;
		case 3:
			// Opens the settings screen through an action string, not a class reference.
			startActivity(new Intent(
					"com.example.cardrecog.PREFERENCE"));
			return true;
		case 4:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.full_app_name).setMessage(
					R.string.about_message);
			AlertDialog dlg = builder.create();
			dlg.show();
			// The message view exists only after show(). LinkMovementMethod makes links in the
			// about text clickable.
			TextView tv = dlg.findViewById(android.R.id.message);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			return true;
		case 2:
		case 6:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// Applies the same result rule as the exit menu item, set before super finishes the
		// activity so the caller receives it.
		has_recognized_card = this.preview.hasResult();

		if (has_recognized_card) {
			Intent intent = new Intent();
			if (clipboard.hasText())
				resultText = clipboard.getText().toString();
			else
				resultText = "";
			intent.putExtra(Intent.EXTRA_TEXT, resultText);
			setResult(RESULT_OK, intent);
		} else
			setResult(RESULT_CANCELED);

		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// preview is null when the camera failed to open, so the result is set and state detached
		// only when a preview was built.
		if (preview != null) {
			has_recognized_card = this.preview.hasResult();

			if (has_recognized_card) {
				Intent intent = new Intent();
				if (clipboard.hasText())
					resultText = clipboard.getText().toString();
				else
					resultText = "";
				intent.putExtra(Intent.EXTRA_TEXT, resultText);
				setResult(RESULT_OK, intent);
			} else
				setResult(RESULT_CANCELED);

			// releaseCamera runs first. Then each object passed in onResume is replaced with null,
			// so the detached preview holds no reference to this activity, its clipboard or its
			// preferences.
			preview.releaseCamera();
			preview.setOverlay(null);
			preview.setClipboard(null);
			preview.refreshContext();
			preview.setPrefs(null);
			preview.setDefaultPrefs(null);
			preview.setPath(null);
			preview.setPath2(null);
			preview.setActivity(null);
		}
		if (overlay != null) {
			overlay.setLabels(null);
			overlay.setTypeface(null);
		}
		preview = null;
		overlay = null;
		layout = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flags are recomputed on each resume because the settings screen may have changed
		// processmode. For example, the default "4" sets only raw_mode and "2" sets only
		// update_mode.
		single_mode = update_mode = preflop_mode = raw_mode = false;
		speak_result = preferences.getBoolean("speakresult", true);
		int process_mode = Integer.parseInt(preferences.getString(
				"processmode", "4"));
		if (process_mode == 1)
			single_mode = true;
		if (process_mode == 2)
			update_mode = true;
		if (process_mode == 3)
			preflop_mode = true;
		if (process_mode == 4)
			raw_mode = true;

		// Raw mode wins regardless of speech. Otherwise exactly one branch matches each
		// speak_result and mode combination: processmode 3 with speakresult false gives
		// idlePreflopSilent, and processmode 7 with speech on gives idleMultiSpeak.
		String action_bar_subtitle = null;
		if (raw_mode)
			action_bar_subtitle = idleRawSilent;
		else if (speak_result && single_mode && !update_mode && !preflop_mode)
			action_bar_subtitle = idleSingleSpeak;
		else if (speak_result && !single_mode && update_mode && !preflop_mode)
			action_bar_subtitle = idleUpdateSpeak;
		else if (speak_result && !single_mode && !update_mode && preflop_mode)
			action_bar_subtitle = idlePreflopSpeak;
		else if (speak_result && !single_mode && !update_mode && !preflop_mode)
			action_bar_subtitle = idleMultiSpeak;
		else if (!speak_result && single_mode && !update_mode && !preflop_mode)
			action_bar_subtitle = idleSingleSilent;
		else if (!speak_result && !single_mode && update_mode && !preflop_mode)
			action_bar_subtitle = idleUpdateSilent;
		else if (!speak_result && !single_mode && !update_mode && preflop_mode)
			action_bar_subtitle = idlePreflopSilent;
		else if (!speak_result && !single_mode && !update_mode && !preflop_mode)
			action_bar_subtitle = idleMultiSilent;

		getActionBar().setSubtitle(action_bar_subtitle);

		// A new camera and a new preview and overlay pair are built on each resume. Without a
		// camera, the activity shows a toast and finishes.
		Camera c = openCamera();
		if (c != null) {
			layout = new FrameLayout(this);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(params);
			preview = new CamaraPreview(CamaraView.this, c);
			// FrameLayout draws its children in order, so the overlay added second is drawn over
			// the camera preview.
			layout.addView(preview);
			overlay = new CardOverlay(CamaraView.this);
			layout.addView(overlay);

			overlay.setLabels(helpArray);
			overlay.setTypeface(typeface);

			// The preview receives the same activity, clipboard, preference stores, speech engine
			// and launch flag this activity holds. The frame processor reads preview.preferences
			// and skips work while it is null.
			preview.setActivity(activity);
			preview.setOverlay(overlay);
			preview.setClipboard(clipboard);
			preview.refreshContext();
			preview.setFromGetContent(from_get_content);
			preview.setPrefs(prefs);
			preview.setDefaultPrefs(preferences);
			preview.setPath(path);
			preview.setPath2(path2);
			preview.setLastText(last_text);

			preview.setTts(mTts);
			preview.setSpeakResult(speak_result);

			setContentView(layout);
			// Keeps the display on while the preview runs.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_camera,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Resources res = getResources();
		appName = res.getString(R.string.app_name);
		helpArray = res.getStringArray(R.array.help_array);

		// The card font is loaded from assets once per onCreate and passed to the overlay, which
		// builds its title paint from it.
		typeface = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/ChessCases.ttf");

		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard == null)
			finish();

		// There are two stores. This activity's private preferences hold only the have_set_drecog
		// flag, while the default shared preferences hold user settings such as processmode and
		// speakresult.
		prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs == null)
			finish();

		ed = prefs.edit();
		if (ed == null)
			finish();

		// With readAgain false, the XML defaults are written only on the first call, so user
		// changes survive later launches.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences == null)
			finish();

		// The first launch sets have_set_drecog and, on armeabi-v7a, stores doubleRecog as true.
		// Later launches skip this step, so the user's choice is kept.
		defaults_set = prefs.getBoolean("have_set_drecog", false);
		if (!defaults_set) {
			ed.putBoolean("have_set_drecog", true);
			ed.commit();
			// enable double recognition by default on armeabi-v7a devices
			if (Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a") || Build.CPU_ABI2.equalsIgnoreCase("armeabi-v7a"))
			{
				defaults_ed = preferences.edit();
				if (defaults_ed == null)
					finish();
				defaults_ed.putBoolean("doubleRecog", true);
				defaults_ed.commit();
			}
		}

		context = getApplicationContext();
		activity = CamaraView.this;

		Intent launch_intent = getIntent();
		// Only a GET_CONTENT request for the application/x-chess-fen type sets from_get_content,
		// which onResume passes to the preview.
		if (Intent.ACTION_GET_CONTENT.equals(launch_intent.getAction())
				&& "application/x-chess-fen".equals(launch_intent.getType()))
			from_get_content = true;
		else
			from_get_content = false;
		// The engine initialises asynchronously and reports to onInit on this activity.
		mTts = new TextToSpeech(this, this);

		single_mode = update_mode = preflop_mode = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 3, 4 and 5 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings_option);
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.help_option);
		menu.add(Menu.NONE, 5, Menu.NONE, R.string.exit_option);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// stop() halts any speech in progress and shutdown() frees the engine.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
	}

	@Override
	public void onInit(int status) {
		// On failure the engine is shut down here and mTts becomes null, so onDestroy skips it.
		if (status == TextToSpeech.SUCCESS) {
			// Speech uses the device's default locale.
			mTts.setLanguage(Locale.getDefault());
		} else {
			mTts.shutdown();
			mTts = null;
		}
	}
}
