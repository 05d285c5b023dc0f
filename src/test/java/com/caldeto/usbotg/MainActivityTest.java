/*
 * Launches MainActivity on a temporary local-storage folder and reads its screen as text through
 * Phone.screen. It checks the first listing, the reload once storage permission is granted, and
 * the navigation drawer. The permission tests deny WRITE_EXTERNAL_STORAGE before launch and grant
 * it later. Each grant is then passed to onRequestPermissionsResult by hand, because the shadow
 * grant alone only changes what permission checks return.
 */
package com.caldeto.usbotg;

import host.Phone;
import host.UsbDriveShadow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDriveShadow.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsOnLocalStorageWithFoldersFirst() throws Exception {
		File root = tmp.getRoot();
		new File(root, "b-folder").mkdir();
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		Phone.localStorage(root);

		String screen = Phone.screen(Phone.start().get());

		// The subtitle starts with the free space, whose figure varies by machine, so only its
		// prefix is matched.
		assertTrue(screen, screen.startsWith("title: Local storage\nsubtitle: (Free "));
		// b-folder comes before a.txt though it sorts after it by name, since folders are listed
		// first; files carry their size, here 5 B for the five bytes of hello.
		assertTrue(screen, screen.contains("path: " + root.getPath() + "/\n  b-folder\n  a.txt  5 B\n"));
	}

	@Test
	public void reloadsTheStartScreenOnceStorageIsAllowed() throws Exception {
		Phone.localStorage(tmp.getRoot());
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = Phone.start().get();
		// Written after launch, a.txt can only show if the grant makes the screen read the folder
		// again.
		Files.write(new File(tmp.getRoot(), "a.txt").toPath(), "hello".getBytes());

		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code and result are passed as the activity would receive them once the user
		// allowed the request.
		activity.onRequestPermissionsResult(1340, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		Phone.settle();
		String screen = Phone.screen(activity);
		assertTrue(screen, screen.startsWith("title: Local storage\nsubtitle: (Free ") && screen.endsWith("/\n  a.txt  5 B\n"));
	}

	@Test
	public void drawerSwitchesScreensOnceStorageIsAllowedAndBackClosesItFirst() throws Exception {
		Phone.localStorage(tmp.getRoot());
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("listPref", "1").commit();
		MainActivity activity = Phone.start().get();
		// With storage denied, the launch asks for WRITE_EXTERNAL_STORAGE, recorded as the last
		// permission requested.
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		android.view.Menu drawer = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		// Picking local storage in the drawer while the permission is still denied leaves the USB
		// device screen shown.
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_localstorage));
		Phone.settle();
		assertTrue(Phone.screen(activity).startsWith("title: USB device\n"));

		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1340, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		Phone.settle();
		// Once the grant arrives, the local storage screen appears without another pick in the
		// drawer.
		assertTrue(Phone.screen(activity), Phone.screen(activity).startsWith("title: Local storage\nsubtitle: (Free "));

		// back with the drawer open starts closing it and leaves the activity running
		android.support.v4.widget.DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
		// Opened without animation, so the drawer is fully open before back is pressed.
		layout.openDrawer(android.view.Gravity.START, false);
		final java.util.List<Integer> states = new java.util.ArrayList<>();
		// The listener is added after opening, so it records only the state changes that back
		// causes.
		layout.addDrawerListener(new android.support.v4.widget.DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int state) {
				states.add(state);
			}
		});
		activity.onBackPressed();
		// A single STATE_SETTLING entry, with no idle state yet, shows the close had only started
		// when onBackPressed returned.
		assertEquals(java.util.Arrays.asList(android.support.v4.widget.DrawerLayout.STATE_SETTLING), states);
		assertTrue(!activity.isFinishing());
	}
}
