package com.caldeto.usbotg;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
		fs.close();
		disk.close();
		return file;
	}

	static byte[] png() {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private MainActivity startOnUsb() throws Exception {
		Phone.localStorage(tmp.getRoot());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listPref", "1").commit();
		return Phone.start().get();
	}

	@Test
	public void browsesTheDriveAndGoesBack() throws Exception {
		Phone.usbDrive(fatImage(tmp.newFile("drive.img")));
		MainActivity activity = startOnUsb();
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /\n  Photos\n  notes.txt  5 B\n"));

		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		list.performItemClick(null, 0, 0);
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /Photos/\n  red.png  " + png().length + " B\n"));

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
		ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_icon);
		Phone.settle();
		icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_icon);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(0xFFFF0000, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));
	}

	@Test
	public void saysSoWithoutADriveOrAFileSystem() throws Exception {
		MainActivity activity = startOnUsb();
		assertTrue(Phone.screen(activity).contains("message: No USB drive is attached"));

		File blank = tmp.newFile("blank.img");
		java.nio.file.Files.write(blank.toPath(), new byte[1024 * 1024]);
		Phone.usbDrive(blank);
		((UsbStorageFragment) activity.usbFragment).openDrive();
		assertTrue(Phone.screen(activity).contains("message: The USB drive holds no file system this app can read"));
	}

	private static org.robolectric.shadows.ShadowActivity shadowOfActivity(MainActivity activity) {
		return org.robolectric.Shadows.shadowOf(activity);
	}

	@Test
	public void asksForThePermissionAndOpensTheDriveOnlyWhenAllowed() throws Exception {
		android.hardware.usb.UsbDevice drive = Phone.usbDrive(fatImage(tmp.newFile("drive.img")), false);
		MainActivity activity = startOnUsb();
		host.UsbPermissionShadow.answer(activity, drive, false);
		Phone.settle();
		assertTrue(Phone.screen(activity), Phone.screen(activity).contains("message: Access to the USB drive was not granted"));

		((UsbStorageFragment) activity.usbFragment).openDrive();
		host.UsbPermissionShadow.answer(activity, drive, true);
		Phone.settle();
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: /\n  Photos\n  notes.txt  5 B\n"));
	}
}
