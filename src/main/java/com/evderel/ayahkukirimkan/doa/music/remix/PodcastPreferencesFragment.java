package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;

	@Override
	public final void a() {

		// The preference manager exists only after super.onCreate, so calling this earlier fails
		// at once.
		if (this.a_4 == null){
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
		PreferenceManager preferenceManager = this.a_4;
		boolean result = false;

		// The screen is swapped in only when it differs; the old one is told first via l.
		if (preferenceScreen != preferenceManager.c)
		{
			if (preferenceManager.c != null)
			{
				preferenceManager.c.l();
			}

			preferenceManager.c = preferenceScreen;
			result = true;
		}

		if (result && preferenceScreen != null) {
			this.b = true;
			// Only one message 1 is queued at a time, however often the screen changes.
			if (this.c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Looked up here because onResume reads this preference and fails if it is absent.
		playModePreference = (ListPreference)b().b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		// The listener is removed on pause and added on resume, so changes are handled only while
		// visible.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets the preference's text from its current value when the screen shows, since change
		// events arrive only while resumed.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		 Preference preference = a(key);
		 // Only list preferences have their text refreshed from the new value; other keys are
		 // ignored.
		 if (preference instanceof ListPreference) {
	         ListPreference listPreference = (ListPreference)preference;
	         preference.a(listPreference.f());
	     }
	}
}
