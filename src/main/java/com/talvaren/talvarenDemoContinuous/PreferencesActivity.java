/*
 * Shows a preference screen built from R.xml.preferences and keeps each checkbox and text-field
 * summary in step with its stored value. onCreate writes the XML defaults into shared preferences
 * before building the screen. onResume registers this activity as the change listener and
 * refreshes the summaries for every key in allKeys, and onPause unregisters it, so summaries
 * update live only while the activity is in the foreground. Each refresh goes through
 * updatePreference, which picks the summary rule by preference type.
 */
package com.talvaren.talvarenDemoContinuous;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import uk.co.sellevex.omnipostone.R;

public final class PreferencesActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Preference keys
	static final String PREFERENCES_SAVEIMAGES = "preferences_saveimages";
	static final String PREFERENCES_CONFGOODREAD = "preferences_confGoodread";
	static final String PREFERENCES_SCANTIMEOUT = "preferences_scanTimeout";
	static final String PREFERENCES_NUMSCANRESULTS = "preferences_numScanresults";
	static final String PREFERENCES_SHOWSINGLESHOT = "preferences_showsingleshot";
	static final String PREFERENCES_PLAYSOUND = "preferences_playsound";
	static final String PREFERENCES_SHOWTORCH = "preferences_showtorch";
	static final String KEY_TOGGLE_LIGHT = "preference_toggle_light";
	/**
	 * Keys whose summaries are refreshed on each resume; a key not listed here only gets its
	 * summary updated when its value changes while the screen is visible.
	 */
	static final List<String> allKeys = Arrays.asList(
		PREFERENCES_SAVEIMAGES,
		PREFERENCES_CONFGOODREAD,
		PREFERENCES_SCANTIMEOUT,
		PREFERENCES_NUMSCANRESULTS,
		PREFERENCES_PLAYSOUND,
		PREFERENCES_SHOWSINGLESHOT,
		PREFERENCES_SHOWTORCH
	);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the defaults are written only if they have not been applied
		// before, so values the user already saved are not overwritten.
		PreferenceManager.setDefaultValues(PreferencesActivity.this,
				R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		updatePreference(key);
	}

  /**
   * A key with no matching preference on the screen gives null, which fails both instanceof
   * checks, so nothing is changed; other preference types are skipped the same way.
   */
  private void updatePreference(String key) {
    Preference preference = findPreference(key);
    if (preference instanceof EditTextPreference) {
      EditTextPreference p = (EditTextPreference) preference;
      // The summary becomes the stored text itself.
      setEditTextPreference(p, p.getText());
    } else if (preference instanceof CheckBoxPreference) {
      CheckBoxPreference p = (CheckBoxPreference) preference;
      setCheckBoxSummary(p);
    }
  }

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key is changed
		getPreferenceScreen().getSharedPreferences()
        					 .registerOnSharedPreferenceChangeListener(this);

    // No change callbacks arrive while paused, so refreshing here picks up anything changed in the
    // meantime.
    for (String key : allKeys) {
      updatePreference(key);
    }
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unset the listener when the activity is paused
		getPreferenceScreen().getSharedPreferences()
		 					 .unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Updates the preference {@link EditTextPreference} with the correct summary
	 * according to its new displayable value
	 */
	private void setEditTextPreference(EditTextPreference pref,
			String listEntry) {
		pref.setSummary(listEntry);
	}

	/**
	 * Updates the preference {@link CheckBoxPreference} with the correct summary
	 * according to its checked state
	 */
	private void setCheckBoxSummary(CheckBoxPreference pref) {
		if (pref.isChecked()) {
			pref.setSummary("Enabled");
		} else {
			pref.setSummary("Disabled");
		}
	}
}
