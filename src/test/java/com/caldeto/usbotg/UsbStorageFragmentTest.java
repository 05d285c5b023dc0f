/*
 * Robolectric tests of UsbStorageFragment reading a disk image attached as the USB drive. They
 * cover listing and entering folders, the grid's thumbnails, the messages for a missing or
 * unreadable drive, and a USB permission request answered at different times. One test also reads
 * thumbnails from the drive while the app's HTTP server sends the same photo. fatImage and png
 * build the drive's content, and UsbMediaTest reuses both.
 */
package com.caldeto.usbotg;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import app.disk.volume.DiskImageTest;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;
import host.Phone;
import host.UsbDriveShadow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbDriveShadow.class, host.UsbPermissionShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbStorageFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A FAT32 drive image with a photo folder, a photo and a text file. */
	static File fatImage(File file) throws Exception {
		FileDisk disk = FileDisk.create(file, 40L * 1024 * 1024);
		FatFileSystem fs = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).format();
		FsDirectory photos = fs.getRoot().addDirectory("Photos").getDirectory();
		photos.addFile("red.png").getFile().write(0, ByteBuffer.wrap(png()));
		fs.getRoot().addFile("notes.txt").getFile().write(0, ByteBuffer.wrap("hello".getBytes()));
		// Closing the file system and then the disk puts all writes into the file before the app
		// opens it; the same file is returned so a call can attach it directly.
		fs.close();
		disk.close();
		return file;
	}

	// A 64x64 PNG of opaque red 0xFFFF0000, so a decoded photo or thumbnail can be checked by
	// reading one pixel. The class's native graphics mode makes compress write real PNG bytes, and
	// the quality of 100 does not matter for lossless PNG.
	static byte[] png() {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private org.robolectric.android.controller.ActivityController<MainActivity> controller;

	// Attaches no drive, so each test attaches its own drive before calling it, or none. listPref
	// "1" makes MainActivity open on the USB screen, and the controller is kept for leave().
	private MainActivity startOnUsb() throws Exception {
		Phone.localStorage(tmp.getRoot());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listPref", "1").commit();
		controller = Phone.start();
		return controller.get();
	}

	/** Closes the app, so that its server leaves the port to the next test. */
	@org.junit.After
	public void leave() {
		if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
	}

	@Test
	public void browsesTheDriveAndGoesBack() throws Exception {
		Phone.usbDrive(fatImage(tmp.newFile("drive.img")));
		MainActivity activity = startOnUsb();
		// The root shows "/" as its path, the folder without a size and the 5-byte text file.
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /\n  Photos\n  notes.txt  5 B\n"));

		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		// Row 0 is Photos; entering it changes the path to "/Photos/" and lists the PNG with its
		// exact byte count.
		list.performItemClick(null, 0, 0);
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /Photos/\n  red.png  " + png().length + " B\n"));

		// Back is sent as a key event to the focused view, as a hardware key would reach it, and
		// must return to the root rather than leave the screen.
		activity.findViewById(R.id.fragmentContainer).getRootView().findFocus()
				.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /\n  Photos\n  notes.txt  5 B\n"));
	}

	@Test
	public void gridShowsThumbnailsOfTheDrivesPhotos() throws Exception {
		Phone.usbDrive(fatImage(tmp.newFile("drive.img")));
		MainActivity activity = startOnUsb();
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 0, 0);
		shadowOfActivity(activity).clickMenuItem(R.id.action_grid);
		GridView grid = activity.findViewById(R.id.gridview_layoutLocal);
		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		assertEquals(View.GONE, list.getVisibility());
		// The first getView starts reading the thumbnail from the drive; after settling, a new
		// view for the same position holds the decoded red bitmap.
		ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_icon);
		Phone.settle();
		icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_icon);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(0xFFFF0000, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));

		// Switching back to the list hides the grid again, so only one of the two views is ever
		// visible.
		shadowOfActivity(activity).clickMenuItem(R.id.action_list);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void saysSoWithoutADriveOrAFileSystem() throws Exception {
		MainActivity activity = startOnUsb();
		assertTrue(Phone.screen(activity).contains("message: No USB drive is attached"));

		// A 1 MiB file of zeros has neither a partition table nor a boot sector; openDrive is
		// called directly to open the drive now attached.
		File blank = tmp.newFile("blank.img");
		java.nio.file.Files.write(blank.toPath(), new byte[1024 * 1024]);
		Phone.usbDrive(blank);
		((UsbStorageFragment) activity.usbFragment).openDrive();
		assertTrue(Phone.screen(activity).contains("message: The USB drive holds no file system this app can read"));

		// a FAT32-typed partition that is not formatted is passed over for the next one
		File twoParts = tmp.newFile("two.img");
		// The file is 4096*512 + 40 MiB = 44040192 bytes, exactly the end of the second partition
		// (4096 + 81920 sectors of 512 bytes).
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(twoParts, "rw")) {
			f.setLength(4096L * 512 + (40L << 20));
			ByteBuffer mbr = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// Two MBR entries of type 0x0C at offsets 446 and 462, each holding a start sector and
			// a sector count: the first covers sectors 2048 to 4095 and is left unformatted, the
			// second starts at sector 4096 and holds 81920 sectors (40 MiB). Bytes 510 and 511
			// hold the 0x55 0xAA signature.
			mbr.put(446 + 4, (byte) 0x0C).putInt(446 + 8, 2048).putInt(446 + 12, 2048);
			mbr.put(462 + 4, (byte) 0x0C).putInt(462 + 8, 4096).putInt(462 + 12, 81920);
			mbr.put(510, (byte) 0x55).put(511, (byte) 0xAA);
			f.write(mbr.array());
		}
		java.nio.file.Files.write(tmp.newFile("notes.txt").toPath(), "hello".getBytes());
		// The host's mkfs.vfat formats FAT32 with one sector per cluster only from sector 4096
		// (--offset counts sectors), so the first partition stays blank.
		DiskImageTest.run("/usr/sbin/mkfs.vfat", "-F", "32", "-s", "1", "--offset", "4096", twoParts.getPath());
		// mcopy reaches the partition at byte offset 2M, which is 4096 * 512, and writes Notes.txt
		// there, so the listing can only show it if the second partition was opened.
		DiskImageTest.run("mcopy", "-i", twoParts.getPath() + "@@2M", new File(tmp.getRoot(), "notes.txt").getPath(), "::/Notes.txt");
		Phone.usbDrive(twoParts);
		((UsbStorageFragment) activity.usbFragment).openDrive();
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /\n  Notes.txt  5 B\n"));
	}

	private static org.robolectric.shadows.ShadowActivity shadowOfActivity(MainActivity activity) {
		return org.robolectric.Shadows.shadowOf(activity);
	}

	@Test
	public void asksForThePermissionAndOpensTheDriveOnlyWhenAllowed() throws Exception {
		// Attached without permission, so starting on the USB screen makes the app ask the user;
		// the first answer refuses.
		android.hardware.usb.UsbDevice drive = Phone.usbDrive(fatImage(tmp.newFile("drive.img")), false);
		MainActivity activity = startOnUsb();
		host.UsbPermissionShadow.answer(activity, drive, false);
		Phone.settle();
		// the dialog's leaving resumes the activity: a refusal stands until the screen is opened again
		controller.pause().resume();
		// After the refusal and the resume, asked() must be false and the refusal message must be
		// shown.
		assertFalse(host.UsbPermissionShadow.asked());
		assertTrue(Phone.screen(activity), Phone.screen(activity).contains("message: Access to the USB drive was not granted"));

		// an answer that comes after the screen is left is not the screen's any more
		android.view.Menu drawer = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_localstorage));
		Phone.settle();
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_usbdevice));
		Phone.settle();
		// Opening the USB screen again makes asked() true once more; the grant arrives only after
		// local storage has been chosen again.
		assertTrue(host.UsbPermissionShadow.asked());
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_localstorage));
		Phone.settle();
		host.UsbPermissionShadow.answer(activity, drive, true);
		Phone.settle();

		// Opened once more, the USB screen lists the drive's root, so the late grant is in force
		// and a new request does not block it.
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_usbdevice));
		Phone.settle();
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /\n  Photos\n  notes.txt  5 B\n"));
	}

	@Test
	public void readsThumbnailsWhileAPhotoIsServed() throws Exception {
		Phone.usbDrive(fatImage(tmp.newFile("drive.img")));
		MainActivity activity = startOnUsb();
		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);	// red.png: the viewer reads it over HTTP
		shadowOfActivity(activity).clickMenuItem(R.id.action_grid);
		GridView grid = activity.findViewById(R.id.gridview_layoutLocal);
		byte[] photo = png();
		// transferMillis is set to 1 for this test only and put back to 0 in finally, so later
		// tests keep the usual value even if an assertion fails.
		UsbDriveShadow.transferMillis = 1;
		// A second thread fetches the photo 100 times over HTTP and reports whether every body
		// matched the PNG bytes. Meanwhile the main thread keeps reopening Photos and checking its
		// thumbnail, so both readers of the one drive must get whole and correct data.
		java.util.concurrent.Future<Boolean> served = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
			boolean same = true;
			for (int i = 0; i < 100; i++) {
				try (java.io.InputStream in = new java.net.URL("http://localhost:55756/red.png").openStream()) {
					same &= java.util.Arrays.equals(photo, in.readAllBytes());
				}
			}
			return same;
		});
		try {
			while (!served.isDone()) {
				// the folder opened again reads its thumbnails anew
				activity.findViewById(R.id.fragmentContainer).getRootView().findFocus()
						.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				// Back has returned to the root, where grid row 0 is Photos; clicking it opens the
				// folder again, and its thumbnail is read anew.
				grid.performItemClick(null, 0, 0);
				grid.getAdapter().getView(0, null, grid);
				Phone.settle();
				ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_icon);
				assertTrue(icon.getDrawable() instanceof BitmapDrawable);
				assertEquals(0xFFFF0000, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));
			}
			// get() returns whether every fetch matched and rethrows, wrapped, any exception the
			// fetching thread hit.
			assertTrue(served.get());
		} finally {
			UsbDriveShadow.transferMillis = 0;
		}
	}
}
