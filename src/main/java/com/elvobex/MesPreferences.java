/*
 * Shows the settings screen built from the preferences XML; the other screens read these values
 * through the default shared preferences.
 */
package com.elvobex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elvobex.main.R;

/**
 * The settings: adresse (the main register), gestionTable, p1 to p4 (change dialog per payment
 * mode), demo and couleur.
 */
public class MesPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
