/*
 * Loads the settings screen from the preference XML, then adapts it to the camera as CamaraPreview
 * reports it: unsupported flash, continuous video focus or ISO settings are removed from category
 * "cat1", and the ISO and video-size lists take their labels and stored values from CamaraPreview.
 */
package com.rentenia.cardrecog;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class preference extends PreferenceActivity {

	/**
	 * Parallel arrays: entry i is the label shown for stored value i.
	 */
	static private String[] isoValues = null;
	static private String[] isoEntries = null;

	static private String[] videoSizeValues = null;
	static private String[] videoSizeEntries = null;

	
	static private boolean loaded=false;
	Preference currentPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since lookups only search the loaded hierarchy.
		addPreferencesFromResource(R.xml.preference);
		
		// hide settings the camera does not support
		if ( CamaraPreview.isFlashModeSupported() == false )
		{
			currentPreference = findPreference("flashmode");
			PreferenceCategory pfc;
			pfc = (PreferenceCategory) findPreference("cat1");
			pfc.removePreference(currentPreference);
		}
		if ( CamaraPreview.isContinuousVideoFocusSupported() == false )
		{
			currentPreference = findPreference("continvidauto");
			PreferenceCategory pfc;
			pfc = (PreferenceCategory) findPreference("cat1");
			pfc.removePreference(currentPreference);
		}
		isoValues=CamaraPreview.getIsoValues();
		isoEntries=CamaraPreview.getIsoEntries();
		// Only isoValues is tested; when it is null the ISO preference is removed.
		if ( isoValues != null )
		{
			ListPreference lp = (ListPreference) findPreference("isovalue");
			lp.setEntries(isoEntries);
			lp.setEntryValues(isoValues);
		}
		else
		{
			currentPreference = findPreference("isovalue");
			PreferenceCategory pfc;
			pfc = (PreferenceCategory) findPreference("cat1");
			pfc.removePreference(currentPreference);
		}
		
		videoSizeValues = CamaraPreview.getVideoSizeValues();
		videoSizeEntries = CamaraPreview.getVideoSizeEntries(); 
		// The video size list is filled without a null check, so it always stays on screen.
		ListPreference lp = (ListPreference) findPreference("videosize");
		lp.setEntries(videoSizeEntries);
		lp.setEntryValues(videoSizeValues);
	}
	
}
