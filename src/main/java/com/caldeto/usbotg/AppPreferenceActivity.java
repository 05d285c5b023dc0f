/*
 * Fills the activity's content area with a new SettingsFragment on each creation, replacing any
 * fragment already in that container.
 */
package com.caldeto.usbotg;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment; MainActivity's options menu starts it by its action name.
 */
public class AppPreferenceActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
