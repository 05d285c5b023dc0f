package com.caldeto.usbotg;

import android.content.Intent;
import android.preference.PreferenceManager;
import host.Phone;
import host.UsbDriveShadow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDriveShadow.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsShowStoredValuesAndChooseTheStartScreen() throws Exception {
		Phone.localStorage(tmp.getRoot());
		MainActivity main = Phone.start().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppPreferenceActivity.class.getName(),
				main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
		Phone.settle();
		SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Local storage", fragment.findPreference("listPref").getSummary());
		assertEquals("Streaming", fragment.findPreference("listClickMediaFilePref").getSummary());
		assertEquals("Version 1.0", fragment.findPreference("TextPref").getSummary());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listPref", "1").commit();
		assertEquals("USB device", fragment.findPreference("listPref").getSummary());

		String screen = Phone.screen(Phone.start().get());
		assertTrue(screen, screen.startsWith("title: USB device\n"));
	}

	@Test
	public void showsHiddenFilesWhenTheSettingIsOn() throws Exception {
		new java.io.File(tmp.getRoot(), ".hidden").createNewFile();
		Phone.localStorage(tmp.getRoot());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("thirdCheckBoxPref", true).commit();
		String screen = Phone.screen(Phone.start().get());
		assertTrue(screen, screen.contains("  .hidden  0 B\n"));
	}
}
