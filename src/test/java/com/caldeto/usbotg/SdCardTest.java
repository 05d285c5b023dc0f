/*
 * Runs the SD card screens with /dev/shm as the card. Before each test a fresh folder holding
 * song.txt is made there, and local storage is kept in a separate temporary folder. Writing to the
 * card goes through a document tree, either granted in the picker after the SAF guide or stored in
 * advance under the URI preference, with SdCardDocuments' query shadow among the shadows. The
 * tests pick trees, copy and move between local storage and the card, rename and delete, and play,
 * show and open the card's files. dialogView and the paste helpers chain the dialogs these flows
 * open, and back sends a hardware back key.
 */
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
	// A fixed path shared by all tests, so each test works in its own subfolder and @After removes
	// what it made.
	private static final File CARD = new File("/dev/shm");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	// Made anew in card() with a random name after the card prefix; tests find list rows by this
	// name.
	private File folder;

	@Before
	public void card() throws Exception {
		folder = Files.createTempDirectory(CARD.toPath(), "card").toFile();
		Files.write(new File(folder, "song.txt").toPath(), "la".getBytes());
		// Local storage points at the rule's folder, apart from the card, so copies between the
		// two cross volumes.
		Phone.localStorage(tmp.getRoot());
	}

	@After
	public void empty() throws Exception {
		// Besides the test's folder, any Android folder at the card's root is removed, so no card
		// content outlasts the test.
		for (File f : new File[] {folder, new File(CARD, "Android")}) {
			try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
				// Reverse order puts each folder after its contents, so every File.delete meets a
				// directory that is already empty.
				walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private MainActivity openCard() throws Exception {
		// The card is registered before launch, since the drawer offers the SD card entry only
		// when a card is present at start.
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
		// Without Phone.sdCard, the drawer has no SD card item at all.
		assertNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sdcard));

		activity = openCard();
		String screen = Phone.screen(activity);
		assertTrue(screen, screen.startsWith("title: SD card\nsubtitle: (Free "));
		// The listing starts at the card's top, /dev/shm, and shows this test's folder among
		// whatever else is there.
		assertTrue(screen, screen.contains("path: /dev/shm/\n") && screen.contains("  " + folder.getName() + "\n"));
	}

	@Test
	public void makesAFolderThroughTheDocumentTreeAfterTheGuide() throws Exception {
		MainActivity activity = openCard();
		shadowOf(activity).clickMenuItem(R.id.action_new_folder);
		View dialog = dialogView(activity, "NewFolderDialogSdCard");
		((EditText) dialog.findViewById(R.id.editName)).setText(folder.getName() + "/New");
		// The typed name holds a slash, so New must end up inside the test's folder at the card's
		// top.
		dialog.findViewById(R.id.btn_edit_text_ok).performClick();

		// a tree below the card's root is refused: the guide comes back
		pick(activity, android.net.Uri.parse("content://" + SdCardDocuments.AUTHORITY + "/tree/SDCARD%3AMusic"));
		// Each pick answers a new guide dialog, so this call only works because the first tree was
		// refused; the same holds for the third call after this one.
		pick(activity, android.net.Uri.parse("content://" + SdCardDocuments.AUTHORITY + "/tree/SDCARD"));
		// Only ROOT_TREE is accepted, and with it the pending folder creation finally runs.
		pick(activity, SdCardDocuments.ROOT_TREE);
		assertTrue(new File(folder, "New").isDirectory());
	}

	/** Answers the guide with OK and the tree picker with the tree. */
	private void pick(MainActivity activity, android.net.Uri tree) {
		// A guide that is not shown makes dialogView throw here, which is how a refused tree is
		// told apart from an accepted one.
		dialogView(activity, "GuideDialogOfSAFSdCard").findViewById(R.id.btn_dialogGuideSAF_ok).performClick();
		Phone.settle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The guide's OK leads to the system tree picker, answered here with RESULT_OK and the
		// chosen tree as data.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		Phone.settle();
	}

	/** Picks the card's folder in the folder chooser and pastes into it. */
	private void pasteIntoTheCardsFolder(MainActivity activity) {
		View chooser = dialogView(activity, "Folder_Selection_Dialog");
		android.widget.ListView folders = chooser.findViewById(android.R.id.list);
		// Rows are matched by title because the folder's name is random.
		for (int i = 0; i < folders.getCount(); i++) {
			if (((app.storage.info.FileInfo) folders.getItemAtPosition(i)).title.equals(folder.getName())) {
				// Tapping the match opens that folder in the chooser, so the paste goes into it.
				folders.performItemClick(null, i, 0);
			}
		}
		chooser.findViewById(R.id.btnPaste).performClick();
		Phone.settle();
	}

	@Test
	public void copiesFromLocalStorageToTheCardThroughTheTree() throws Exception {
		Files.write(new File(tmp.getRoot(), "notes.txt").toPath(), "hello".getBytes());
		Phone.sdCard(CARD);
		MainActivity activity = Phone.start().get();
		// a visit to the USB screen with no drive attached leaves the card on offer
		android.view.Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_usbdevice));
		Phone.settle();
		activity.onNavigationItemSelected(drawer.findItem(R.id.nav_localstorage));
		Phone.settle();
		((android.widget.ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 0, 0);
		// Row 0 is notes.txt, the only local file; copying it first asks which drive to paste to.
		dialogView(activity, "SelectionDialogLocal").findViewById(R.id.copy_local_layout).performClick();
		dialogView(activity, "DriveSelecionDialogLocal").findViewById(R.id.sdcard_drive_layout).performClick();
		// With no tree stored yet, the paste brings up the SAF guide before anything is written.
		pasteIntoTheCardsFolder(activity);
		dialogView(activity, "GuideDialogOfSAFLocal").findViewById(R.id.btn_dialogGuideSAF_ok).performClick();
		Phone.settle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// Answering the picker with the root tree resumes the held paste, and the file lands in
		// the test's folder with its bytes.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(SdCardDocuments.ROOT_TREE));
		Phone.settle();
		assertEquals("hello", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath())));
	}

	@Test
	public void aMoveToTheCardKeepsItsSourcesWhenACopyFails() throws Exception {
		Files.write(new File(tmp.getRoot(), "a.txt").toPath(), "a".getBytes());
		Files.write(new File(tmp.getRoot(), "notes.txt").toPath(), "hello".getBytes());
		// a folder on the card has the name of one of the files
		new File(folder, "notes.txt").mkdir();
		Phone.sdCard(CARD);
		MainActivity activity = Phone.start().get();
		// Storing ROOT_TREE under URI in advance skips the guide and picker, so the paste writes
		// at once.
		android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("URI", SdCardDocuments.ROOT_TREE.toString()).commit();
		// Rows 0 and 1, a.txt and notes.txt, are moved together; notes.txt cannot replace the
		// folder of that name on the card.
		Phone.actOn((android.widget.ListView) activity.findViewById(R.id.listview_layoutLocal), R.id.menu_move, 0, 1);
		dialogView(activity, "DriveSelecionDialogLocal").findViewById(R.id.sdcard_drive_layout).performClick();
		pasteIntoTheCardsFolder(activity);
		// a.txt reaches the card and the error is reported, yet neither local file is deleted, so
		// a move with a failed copy keeps all its sources.
		assertEquals("a", new String(Files.readAllBytes(new File(folder, "a.txt").toPath())));
		assertEquals("An error occurred", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(new File(tmp.getRoot(), "notes.txt").exists() && new File(tmp.getRoot(), "a.txt").exists());
	}

	/** Opens the card's folder on the SD card screen, with writing through the tree allowed. */
	private android.widget.ListView openCardFolder(MainActivity activity) {
		// Stored before the tap, so later writes on the card use the tree without the guide.
		android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("URI", SdCardDocuments.ROOT_TREE.toString()).commit();
		android.widget.ListView list = activity.findViewById(R.id.listview_layoutLocal);
		for (int i = 0; i < list.getCount(); i++) {
			// The card screen's list holds File items, unlike the chooser's FileInfo rows, so the
			// test's folder is found by equality.
			if (((File) list.getItemAtPosition(i)).equals(folder)) list.performItemClick(null, i, 0);
		}
		Phone.settle();
		return list;
	}

	@Test
	public void copiesAndMovesOnTheCardReportAFailedCopyAndKeepTheSources() throws Exception {
		Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
		// Sub holds a folder with the name of song.txt, so song.txt cannot be copied into it
		new File(folder, "Sub/song.txt").mkdirs();
		MainActivity activity = openCard();
		android.widget.ListView list = openCardFolder(activity);
		// rows: Sub, a.txt, song.txt
		list.performItemClick(null, 2, 0);
		// Row 2 is song.txt, and its copy into Sub fails against the folder of the same name.
		dialogView(activity, "SelectionDialogSdCard").findViewById(R.id.copy_local_layout).performClick();
		pasteIntoSub(activity);
		assertEquals("An error occurred", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Then a.txt and song.txt, rows 1 and 2, are moved into Sub together.
		Phone.actOn(list, R.id.menu_move, 1, 2);
		pasteIntoSub(activity);
		assertEquals("An error occurred", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// a.txt is in Sub yet still in the card folder, along with song.txt, so the failed item
		// kept the move from deleting either source.
		assertEquals("a", new String(Files.readAllBytes(new File(folder, "Sub/a.txt").toPath())));
		assertTrue(new File(folder, "a.txt").exists() && new File(folder, "song.txt").exists());
	}

	/** Picks the SD card as the drive, then the card folder's Sub in the chooser, and pastes. */
	private void pasteIntoSub(MainActivity activity) {
		dialogView(activity, "DriveSelecionDialogSdCard").findViewById(R.id.sdcard_drive_layout).performClick();
		View chooser = dialogView(activity, "Folder_Selection_Dialog");
		android.widget.ListView folders = chooser.findViewById(android.R.id.list);
		// The chooser starts at the card's top, so the test's folder is opened before Sub.
		for (String name : new String[] {folder.getName(), "Sub"}) {
			for (int i = 0; i < folders.getCount(); i++) {
				if (((app.storage.info.FileInfo) folders.getItemAtPosition(i)).title.equals(name)) {
					folders.performItemClick(null, i, 0);
					// The tap replaces the chooser's rows with those of the opened folder, so the
					// search stops instead of reading positions from the new list.
					break;
				}
			}
		}
		chooser.findViewById(R.id.btnPaste).performClick();
		Phone.settle();
	}

	@Test
	public void renamesAndDeletesOnTheCard() throws Exception {
		MainActivity activity = openCard();
		android.widget.ListView list = openCardFolder(activity);
		// Row 0 is song.txt, the folder's only file.
		list.performItemClick(null, 0, 0);
		dialogView(activity, "SelectionDialogSdCard").findViewById(R.id.rename_local_layout).performClick();
		View rename = dialogView(activity, "RenameDialogSdCard");
		((EditText) rename.findViewById(R.id.editName)).setText("tune.txt");
		rename.findViewById(R.id.btn_edit_text_ok).performClick();
		Phone.settle();
		assertTrue(new File(folder, "tune.txt").exists());

		// Row 0 is now tune.txt, deleted through the confirmation dialog's positive button.
		list.performItemClick(null, 0, 0);
		dialogView(activity, "SelectionDialogSdCard").findViewById(R.id.delete_local_layout).performClick();
		Phone.settle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals(0, folder.listFiles().length);

		// Back leaves the test's folder for the card's top.
		back(activity);
		// the list the view shows is refilled by the load: taps wait for it
		assertTrue(!list.isEnabled());
		Phone.settle();
		// The list is enabled again only once the load is done, and the path shown is the card's
		// root.
		assertTrue(list.isEnabled() && Phone.screen(activity).contains("path: /dev/shm/\n"));
	}

	private static void back(MainActivity activity) {
		// Sent to the focused view as a key press, so it takes the path a hardware back key would.
		activity.findViewById(R.id.fragmentContainer).getRootView().findFocus()
				.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backRightAfterAPlayTapStopsTheMusicBeforeTheServiceConnects() throws Exception {
		new File(folder, "a.mp3").createNewFile();
		// the service has not connected yet, and does not before back is pressed
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), com.caldeto.localstorage.MusicPlayServiceSdCard.class));
		// The tap on a.mp3 shows the music panel while the bind to the service is refused.
		MainActivity activity = openCard();
		android.widget.ListView list = openCardFolder(activity);
		list.performItemClick(null, 0, 0);
		Phone.settle();
		back(activity);
		Phone.settle();
		// GONE shows back closed the panel even though no service ever connected.
		assertEquals(View.GONE, activity.findViewById(R.id.musicLayoutLocal).getVisibility());
	}

	@Test
	public void theCardsMusicServiceKeepsToItsPlayersStatesAndToAudioFocus() throws Exception {
		File song = new File(folder, "a.mp3");
		song.createNewFile();
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(song.getPath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		// a call in a state the player does not allow fails, as on the phone
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// Fetched before the card opens; the tap below starts this service, and its player is then
		// read directly.
		com.caldeto.localstorage.MusicPlayServiceSdCard service = Phone.service(com.caldeto.localstorage.MusicPlayServiceSdCard.class);
		// a new process: the screen's flag from the other test's music is gone
		com.caldeto.localstorage.LocalStorageFragment2.isMusicPlaying = false;
		MainActivity activity = openCard();
		openCardFolder(activity).performItemClick(null, 0, 0);
		Phone.settle();
		Phone.deliverStarts(service);
		// Kept because the start below replaces the player, and the states are checked on this
		// first one.
		android.media.MediaPlayer first = service.mediaPlayer;
		// paused by the user, a short loss and its end leave it paused
		service.togglePlayPause();
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());

		// a start without an action replaces the player
		service.onStartCommand(new Intent(), 0, 0);
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Lets the work started by the new start settle before the release below.
		Phone.settle();
		// released, the player comes back at the next toggle
		service.releaseResources();
		service.togglePlayPause();
		Phone.settle();
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
		service.onDestroy();

		// a restart after the process died has no playlist: the service stops
		com.caldeto.localstorage.MusicPlayServiceSdCard restarted = org.robolectric.Robolectric.buildService(com.caldeto.localstorage.MusicPlayServiceSdCard.class).create().get();
		restarted.onStartCommand(null, 0, 0);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void playsMusicShowsPhotosAndOpensFilesFromTheCard() throws Exception {
		File song = new File(folder, "a.mp3");
		song.createNewFile();
		// b.png is empty; only its path in the photo list is checked, not a decoded image.
		new File(folder, "b.png").createNewFile();
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(song.getPath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		com.caldeto.localstorage.MusicPlayServiceSdCard service = Phone.service(com.caldeto.localstorage.MusicPlayServiceSdCard.class);
		MainActivity activity = openCard();
		android.widget.ListView list = openCardFolder(activity);
		// rows: a.mp3, b.png, song.txt
		list.performItemClick(null, 1, 0);
		Phone.settle();
		// Row 1, b.png, opens the photo viewer with the folder's only photo, so the song and the
		// text file are left out of its list.
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(java.util.Arrays.asList(new File(folder, "b.png").getPath()), photo.getStringArrayListExtra("strAllPhotoFileNamesArray"));

		// Tapping song.txt, row 2, opens the selection menu, whose open-with entry then starts a
		// view intent.
		list.performItemClick(null, 2, 0);
		dialogView(activity, "SelectionDialogSdCard").findViewById(R.id.open_with_local_layout).performClick();
		Phone.settle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// As on local storage, the file is shared through the file provider with its absolute path
		// after root.
		assertEquals("content://com.caldeto.usbotg.fileprovider/root" + folder + "/song.txt", open.getDataString());

		// Row 0, a.mp3, starts the card's music service, and the start delivered to it sets the
		// song as the player's data source.
		list.performItemClick(null, 0, 0);
		Phone.settle();
		Phone.deliverStarts(service);
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(song.getPath()), shadowOf(service.mediaPlayer).getDataSource());
	}
}
