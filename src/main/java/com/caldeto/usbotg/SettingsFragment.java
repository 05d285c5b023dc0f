/*
 * Shows the preference screen from app_preferences and keeps its summaries matched to the stored
 * values. The file-name entry shows the external storage root joined to the name, and two list
 * entries map "0" and "1" to labels. onResume registers the change listener and onDestroy removes
 * it. Each change recomputes every summary and writes the current values back. The default shared
 * preferences are kept in a static field that onResume fills.
 */
package com.caldeto.usbotg;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    // Storage root
    private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Preferences
    private static SharedPreferences preferences = null;
    // File name
    public String fileName = "JS_USB_OTG";

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);
        // With root "/storage/emulated/0" and the default name, the summary below reads
        // "/storage/emulated/0/JS_USB_OTG".
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Get current file name
        fileName = preferences.getString("editTextPref", "JS_USB_OTG");
        // Update file name summary
        Preference updatePref = findPreference("editTextPref");
        if (updatePref instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) updatePref;
            editTextPreference.setSummary(SettingsFragment.storageRoot
                    + File.separator
                    + fileName);
        }

        // List summary
        String listPrefValue = preferences.getString("listPref",
                getString(R.string.str_pref_list_default));
        // Update list summary
        Preference listPreference = findPreference("listPref");
        if (listPreference instanceof ListPreference) {
            ListPreference pref = (ListPreference) listPreference;

            // The stored value is parsed as an integer. Values other than 0 or 1 keep the old
            // summary, and non-numeric text throws NumberFormatException, so the
            // str_pref_list_default default must be numeric.
            if (Integer.parseInt(listPrefValue) == 0) {
                pref.setSummary(getString(R.string.str_local_storage));
            } else if (Integer.parseInt(listPrefValue) == 1) {
                pref.setSummary(getString(R.string.str_usb_device));
            }
        }

        // List summary
        String listClickPrefValue = preferences.getString("listClickMediaFilePref",
                getString(R.string.str_pref_list_default));
        // Update list summary
        Preference listClickPreference = findPreference("listClickMediaFilePref");
        if (listClickPreference instanceof ListPreference) {
            ListPreference pref = (ListPreference) listClickPreference;

            if (Integer.parseInt(listClickPrefValue) == 0) {
                pref.setSummary(getString(R.string.str_streaming));
            } else if (Integer.parseInt(listClickPrefValue) == 1) {
                pref.setSummary(getString(R.string.str_show_selection_menu));
            }
        }

        // Update summary for app version
        Preference appVersionPref = findPreference("TextPref");
        // Shows the installed version name; if the package lookup fails, a generic label is shown
        // instead.
        try {
            String version = getActivity().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0)
                    .versionName;

            appVersionPref.setSummary(getString(R.string.str_version) + " " + version);
        } catch (PackageManager.NameNotFoundException ex) {
            appVersionPref.setSummary(getString(R.string.str_app_version));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Includes xml file
        addPreferencesFromResource(R.xml.app_preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener is removed on destroy, not on pause, so it stays active while the fragment is
     * paused.
     */
    @Override
    public void onDestroy() {
        // Unregister the listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    /**
     * The key is ignored: every summary is recomputed from the stored values each time any
     * preference changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Get file name preference
        String file_name = preferences.getString("editTextPref", "JS_USB_OTG");
        // Update file name summary
        Preference updatePref = findPreference("editTextPref");
        if (updatePref instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) updatePref;
            editTextPreference.setSummary(SettingsFragment.storageRoot
                    + File.separator
                    + file_name);
        }

        // Check boxPreference
        boolean checkBoxPref = preferences.getBoolean("checkBoxPref", false);

        // List summary
        String listPrefValue = preferences.getString("listPref",
                getString(R.string.str_pref_list_default));
        // Update list summary
        Preference listPreference = findPreference("listPref");
        if (listPreference instanceof ListPreference) {
            ListPreference pref = (ListPreference) listPreference;

            if (Integer.parseInt(listPrefValue) == 0) {
                pref.setSummary(getString(R.string.str_local_storage));
            } else if (Integer.parseInt(listPrefValue) == 1) {
                pref.setSummary(getString(R.string.str_usb_device));
            }
        }

        // Check boxPreference
        boolean secondCheckBoxPref = preferences.getBoolean("secondCheckBoxPref", true);
        boolean thirdCheckBoxPref = preferences.getBoolean("thirdCheckBoxPref", true);

        // List summary
        String listClickPrefValue = preferences.getString("listClickMediaFilePref",
                getString(R.string.str_pref_list_default));
        // Update list summary
        Preference listClickPreference = findPreference("listClickMediaFilePref");
        if (listClickPreference instanceof ListPreference) {
            ListPreference pref = (ListPreference) listClickPreference;

            if (Integer.parseInt(listClickPrefValue) == 0) {
                pref.setSummary(getString(R.string.str_streaming));
            } else if (Integer.parseInt(listClickPrefValue) == 1) {
                pref.setSummary(getString(R.string.str_show_selection_menu));
            }
        }

        // Save preference items
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("editTextPref", file_name);
        editor.putBoolean("checkBoxPref", checkBoxPref);
        editor.putString("listPref", listPrefValue);
        editor.putBoolean("secondCheckBoxPref", secondCheckBoxPref);
        editor.putBoolean("thirdCheckBoxPref", thirdCheckBoxPref);
        editor.putString("listClickMediaFilePref", listClickPrefValue);
        // apply saves to disk in the background and does not report failure.
        editor.apply();
    }
}
