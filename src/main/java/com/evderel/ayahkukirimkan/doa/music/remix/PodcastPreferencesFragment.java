/*
 * Preference fragment that loads the podcast preference screen and keeps each list preference
 * showing its chosen entry as its summary. The change listener is registered in onResume and
 * removed in onPause, so summaries update only while the screen is visible.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the summary on each resume to catch changes made while paused; if getEntry
		// returns null because the value matches no entry, this throws.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		 Preference preference = findPreference(key);
		 // Keys with no ListPreference on this screen, including those where findPreference
		 // returns null, are ignored.
		 if (preference instanceof ListPreference) {
	         ListPreference listPreference = (ListPreference)preference;
	         preference.setSummary(listPreference.getEntry());
	     }
	}
}
