/*
 * Robolectric tests of the settings screen. One test opens it from the main menu, reads the
 * summaries it shows for stored values, and checks that the stored start-screen value decides
 * which screen a new MainActivity opens on. The other checks that the stored display choices apply
 * to the local storage listing and grid.
 */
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
	/**
	 * JUnit gives each test a fresh folder to stand as local storage, so files made in one test
	 * never appear in another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsShowStoredValuesAndChooseTheStartScreen() throws Exception {
		Phone.localStorage(tmp.getRoot());
		MainActivity main = Phone.start().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The menu item must start an intent that resolves to AppPreferenceActivity; that same
		// intent then builds the activity, so it starts just as the menu would start it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppPreferenceActivity.class.getName(),
				main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
		Phone.settle();
		// The fragment is placed in the activity's content view, so it is found by
		// android.R.id.content rather than by an id from the app's layout.
		SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Local storage", fragment.findPreference("listPref").getSummary());
		assertEquals("Streaming", fragment.findPreference("listClickMediaFilePref").getSummary());
		assertEquals("Version 1.0", fragment.findPreference("TextPref").getSummary());

		// The value is written straight into the default preferences while the fragment is shown,
		// so the next assertion proves the summary follows later changes and is not read only at
		// creation.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listPref", "1").commit();
		assertEquals("USB device", fragment.findPreference("listPref").getSummary());

		String screen = Phone.screen(Phone.start().get());
		assertTrue(screen, screen.startsWith("title: USB device\n"));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void showsHiddenFilesAndLeavesThumbnailsOutAsSet() throws Exception {
		new java.io.File(tmp.getRoot(), ".hidden").createNewFile();
		java.nio.file.Files.write(new java.io.File(tmp.getRoot(), "red.png").toPath(), UsbStorageFragmentTest.png());
		Phone.localStorage(tmp.getRoot());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("thirdCheckBoxPref", true).putBoolean("secondCheckBoxPref", false).commit();
		MainActivity activity = Phone.start().get();
		String screen = Phone.screen(activity);
		assertTrue(screen, screen.contains("  .hidden  0 B\n"));

		shadowOf(activity).clickMenuItem(R.id.action_grid);
		android.widget.GridView grid = activity.findViewById(R.id.gridview_layoutLocal);
		// The first getView starts any thumbnail load and settling lets it finish, so the second
		// call sees the outcome; a red pixel at position 1 would mean a thumbnail had been drawn.
		grid.getAdapter().getView(1, null, grid);
		Phone.settle();
		android.widget.ImageView icon = grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_icon);
		assertTrue(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1) != 0xFFFF0000);
	}
}
