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

		assertTrue(screen, screen.startsWith("title: Local storage\nsubtitle: (Free "));
		assertTrue(screen, screen.contains("path: " + root.getPath() + "/\n  b-folder\n  a.txt  5 B\n"));
	}
}
