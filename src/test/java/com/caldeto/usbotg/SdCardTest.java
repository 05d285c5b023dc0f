package com.caldeto.usbotg;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import host.Phone;
import host.PhoneStorageShadow;
import host.SdCardDocuments;
import host.UsbDriveShadow;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SD card is /dev/shm: the app finds a volume's root as the top of its file system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbDriveShadow.class, PhoneStorageShadow.class, SdCardDocuments.QueryShadow.class})
public class SdCardTest {
	private static final File CARD = new File("/dev/shm");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File folder;

	@Before
	public void card() throws Exception {
		folder = Files.createTempDirectory(CARD.toPath(), "card").toFile();
		Files.write(new File(folder, "song.txt").toPath(), "la".getBytes());
		Phone.localStorage(tmp.getRoot());
	}

	@After
	public void empty() throws Exception {
		for (File f : new File[] {folder, new File(CARD, "Android")}) {
			try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
				walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private MainActivity openCard() throws Exception {
		Phone.sdCard(CARD);
		MainActivity activity = Phone.start().get();
		NavigationView nav = activity.findViewById(R.id.nav_view);
		activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_sdcard));
		Phone.settle();
		return activity;
	}

	private View dialogView(MainActivity activity, String tag) {
		Phone.settle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	@Test
	public void theSdCardEntryShowsOnlyWithACard() throws Exception {
		MainActivity activity = Phone.start().get();
		assertNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sdcard));

		activity = openCard();
		String screen = Phone.screen(activity);
		assertTrue(screen, screen.startsWith("title: SD card\nsubtitle: (Free "));
		assertTrue(screen, screen.contains("path: /dev/shm/\n") && screen.contains("  " + folder.getName() + "\n"));
	}

	@Test
	public void makesAFolderThroughTheDocumentTreeAfterTheGuide() throws Exception {
		MainActivity activity = openCard();
		shadowOf(activity).clickMenuItem(R.id.action_new_folder);
		View dialog = dialogView(activity, "NewFolderDialogSdCard");
		((EditText) dialog.findViewById(R.id.editName)).setText(folder.getName() + "/New");
		dialog.findViewById(R.id.btn_edit_text_ok).performClick();

		// a tree below the card's root is refused: the guide comes back
		pick(activity, android.net.Uri.parse("content://" + SdCardDocuments.AUTHORITY + "/tree/SDCARD%3AMusic"));
		pick(activity, SdCardDocuments.ROOT_TREE);
		assertTrue(new File(folder, "New").isDirectory());
	}

	/** Answers the guide with OK and the tree picker with the tree. */
	private void pick(MainActivity activity, android.net.Uri tree) {
		dialogView(activity, "GuideDialogOfSAFSdCard").findViewById(R.id.btn_dialogGuideSAF_ok).performClick();
		Phone.settle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		Phone.settle();
	}
}
