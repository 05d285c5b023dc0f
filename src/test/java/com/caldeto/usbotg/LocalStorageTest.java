/*
 * Exercises file management on the local-storage screen over a temporary folder. It covers
 * creating folders, renaming, deleting, opening files with other apps, and copying and moving
 * through the folder chooser, along with the error, free-space and gone-folder cases. start()
 * always writes notes.txt holding the five bytes of "hello" before launching, so every list has
 * that row. Dialogs are found by their fragment tags through dialogView. pasteInto chains the row
 * tap, the selection menu, the chooser and the paste button that the copy and move tests share.
 */
package com.caldeto.usbotg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import host.Phone;
import host.UsbDriveShadow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDriveShadow.class)
public class LocalStorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * notes.txt is written before launch so the first listing includes it; files a test adds
	 * beforehand sort beside it by name, after any folders.
	 */
	private MainActivity start() throws Exception {
		Files.write(new File(tmp.getRoot(), "notes.txt").toPath(), "hello".getBytes());
		Phone.localStorage(tmp.getRoot());
		return Phone.start().get();
	}

	/**
	 * Settles first because the dialog fragment is only added once queued work runs; if no
	 * fragment has the tag, this ends in a NullPointerException rather than a failed assertion.
	 */
	private View dialogView(MainActivity activity, String tag) {
		Phone.settle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	@Test
	public void makesANewFolderFromTheOptionsMenu() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_new_folder);
		View dialog = dialogView(activity, "NewFolderDialogLocal");
		((EditText) dialog.findViewById(R.id.editName)).setText("Docs");
		dialog.findViewById(R.id.btn_edit_text_ok).performClick();
		Phone.settle();
		assertTrue(new File(tmp.getRoot(), "Docs").isDirectory());
		// The screen text lists Docs right under the root path and before notes.txt, so the new
		// folder is both shown and sorted ahead of files.
		assertTrue(Phone.screen(activity), Phone.screen(activity).contains("/\n  Docs\n  notes.txt"));
	}

	@Test
	public void renamesAndDeletesThroughTheSelectionMenu() throws Exception {
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		// With notes.txt as the only row, tapping row 0 opens the selection menu for it.
		list.performItemClick(null, 0, 0);
		dialogView(activity, "SelectionDialogLocal").findViewById(R.id.rename_local_layout).performClick();
		View rename = dialogView(activity, "RenameDialogLocal");
		((EditText) rename.findViewById(R.id.editName)).setText("todo.txt");
		rename.findViewById(R.id.btn_edit_text_ok).performClick();
		Phone.settle();
		assertTrue(new File(tmp.getRoot(), "todo.txt").exists());
		assertFalse(new File(tmp.getRoot(), "notes.txt").exists());

		list.performItemClick(null, 0, 0);
		dialogView(activity, "SelectionDialogLocal").findViewById(R.id.delete_local_layout).performClick();
		Phone.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertFalse(new File(tmp.getRoot(), "todo.txt").exists());
	}

	@Test
	public void opensVideosWithAnotherApp() throws Exception {
		// clip.mp4 sorts before notes.txt, so it becomes row 0.
		Files.write(new File(tmp.getRoot(), "clip.mp4").toPath(), new byte[10]);
		MainActivity activity = start();
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 0, 0);
		Phone.settle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The file is shared through the app's file provider, whose URI carries the absolute path
		// after a root segment, and the intent is typed video/mp4.
		assertEquals("content://com.caldeto.usbotg.fileprovider/root" + tmp.getRoot() + "/clip.mp4", intent.getDataString());
		assertEquals("video/mp4", intent.getType());

		// with no app for it, the screen says so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 0, 0);
		// With checkActivities on, the shadow application refuses to start an activity that
		// nothing resolves, so the second tap's start fails and a toast reports it.
		Phone.settle();
		assertEquals("No app can open this file", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Copies or moves list row `row` into the chooser's row `folder`, or into the root for -1. */
	private void pasteInto(MainActivity activity, int row, boolean move, int folder) {
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, row, 0);
		Phone.settle();
		View menu = dialogView(activity, "SelectionDialogLocal");
		menu.findViewById(move ? R.id.move_local_layout : R.id.copy_local_layout).performClick();
		View chooser = dialogView(activity, "Folder_Selection_Dialog");
		// A negative folder skips the chooser's list, so the paste goes into the folder the
		// chooser opens on.
		if (folder >= 0) {
			((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, folder, 0);
		}
		chooser.findViewById(R.id.btnPaste).performClick();
		Phone.settle();
	}

	@Test
	public void copiesAndMovesToAnotherFolderButNotIntoItsOwn() throws Exception {
		MyApplication.setUsbConnected(false);
		new File(tmp.getRoot(), "Docs").mkdir();
		MainActivity activity = start();
		// rows: Docs, notes.txt; the chooser lists Docs
		pasteInto(activity, 1, false, 0);
		// Row 1, notes.txt, pasted into chooser row 0, Docs, leaves a copy with the same bytes
		// while the original stays.
		assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "Docs/notes.txt").toPath())));
		assertTrue(new File(tmp.getRoot(), "notes.txt").exists());

		// Pasting into the chooser's starting folder, the root that already holds notes.txt, is
		// refused with a Same folder dialog instead of copying the file onto itself.
		pasteInto(activity, 1, false, -1);
		assertEquals("Same folder", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// Dismissed so it does not stay open over the move that follows.
		ShadowDialog.getLatestDialog().dismiss();

		// The earlier copy is removed first, so the destination is free and its result can only
		// come from the move.
		new File(tmp.getRoot(), "Docs/notes.txt").delete();
		pasteInto(activity, 1, true, 0);
		assertTrue(new File(tmp.getRoot(), "Docs/notes.txt").exists());
		assertFalse(new File(tmp.getRoot(), "notes.txt").exists());
	}

	@Test
	public void theFolderChooserLeavesAWayUpFromAFolderItCannotList() throws Exception {
		MyApplication.setUsbConnected(false);
		new File(tmp.getRoot(), "Docs").mkdir();
		MainActivity activity = start();
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 1, 0);
		dialogView(activity, "SelectionDialogLocal").findViewById(R.id.copy_local_layout).performClick();
		ListView folders = dialogView(activity, "Folder_Selection_Dialog").findViewById(android.R.id.list);
		// Docs is deleted after the chooser has listed it, so tapping its row asks for a folder
		// that no longer exists.
		new File(tmp.getRoot(), "Docs").delete();
		folders.performItemClick(null, 0, 0);
		// The chooser then lists only the .. row, so a way back up remains even though the
		// folder's contents could not be read.
		assertEquals(1, folders.getAdapter().getCount());
		assertEquals("..", ((app.storage.info.FileInfo) folders.getAdapter().getItem(0)).title);
	}

	@Test
	public void reportsACopyThatFailsAsAnError() throws Exception {
		MyApplication.setUsbConnected(false);
		new File(tmp.getRoot(), "Docs/notes.txt").mkdirs();
		Files.write(new File(tmp.getRoot(), "a.txt").toPath(), "a".getBytes());
		MainActivity activity = start();
		// rows: Docs, a.txt, notes.txt; Docs holds a folder named notes.txt, which no file can replace
		pasteInto(activity, 2, false, 0);
		// The failed copy is reported through a toast and not a dialog.
		assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());

		// Phone.actOn is given the copy action and rows 1 and 2, a.txt and notes.txt, to copy both
		// at once.
		Phone.actOn((ListView) activity.findViewById(R.id.listview_layoutLocal), R.id.menu_copy, 1, 2);
		View chooser = dialogView(activity, "Folder_Selection_Dialog");
		((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		chooser.findViewById(R.id.btnPaste).performClick();
		Phone.settle();
		assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
		// a.txt still arrives in Docs with its content although notes.txt failed, so one failing
		// item neither stops the others nor hides the error.
		assertEquals("a", new String(Files.readAllBytes(new File(tmp.getRoot(), "Docs/a.txt").toPath())));
	}

	@Test
	public void backIntoAFolderThatIsGoneShowsItEmpty() throws Exception {
		// mkdirs builds Docs with Sub inside it, so the two taps below go down two levels.
		new File(tmp.getRoot(), "Docs/Sub").mkdirs();
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		list.performItemClick(null, 0, 0);
		Phone.settle();
		list.performItemClick(null, 0, 0);
		Phone.settle();
		// Sub is removed before Docs because File.delete only removes an empty folder.
		new File(tmp.getRoot(), "Docs/Sub").delete();
		new File(tmp.getRoot(), "Docs").delete();

		// Back is sent as a key event to the focused view, so it takes the path a hardware key
		// press would take.
		activity.findViewById(R.id.fragmentContainer).getRootView().findFocus()
				.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// the list the view shows is refilled by the scan: taps wait for it
		assertFalse(list.isEnabled());
		Phone.settle();
		// The path shows Docs as the folder returned to, and the empty-folder message stands in
		// place of rows because the folder is gone.
		assertTrue(Phone.screen(activity), Phone.screen(activity).endsWith("path: " + tmp.getRoot() + "/Docs/\nmessage: This folder is empty\n"));
		assertTrue(list.isEnabled());
	}

	@Test
	public void deletesSeveralItemsThroughTheActionMode() throws Exception {
		new File(tmp.getRoot(), "Old").mkdir();
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		// Rows 0 and 1 are Old and notes.txt; checking them starts the list's multi-choice action
		// mode.
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// The action mode and its callback are private fields of AbsListView, read by reflection
		// because the test has no other handle on them.
		android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertEquals("2 selected", mode.getTitle());
		android.widget.AbsListView.MultiChoiceModeListener actions = org.robolectric.util.ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		// Delete is driven through the callback as a toolbar tap would be, and it still asks for
		// confirmation before removing anything.
		actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
		Phone.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		// Both the folder and the file were removed, leaving the root with no entries.
		assertEquals(0, tmp.getRoot().listFiles().length);
	}

	@Test
	public void refusesACopyLargerThanTheFreeSpace() throws Exception {
		MyApplication.setUsbConnected(false);
		new File(tmp.getRoot(), "Docs").mkdir();
		MainActivity activity = start();
		// The root is registered with one block and none free or available, so even the five-byte
		// notes.txt exceeds the space.
		org.robolectric.shadows.ShadowStatFs.registerStats(tmp.getRoot(), 1, 0, 0);
		pasteInto(activity, 1, false, 0);
		// The refusal is shown as a Not enough space dialog, and no partial file is left in Docs.
		assertEquals("Not enough space", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertFalse(new File(tmp.getRoot(), "Docs/notes.txt").exists());
	}

	@Test
	public void selectionMenuOffersPlayForMediaWhenTheSettingAsksForIt() throws Exception {
		// a.mp3 sorts before notes.txt, giving the rows a.mp3 then notes.txt.
		new File(tmp.getRoot(), "a.mp3").createNewFile();
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listClickMediaFilePref", "1").commit();
		// With the listClickMediaFilePref value set, tapping a media file opens the selection menu
		// instead of playing it at once.
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.listview_layoutLocal);
		list.performItemClick(null, 0, 0);
		// lastLayout_BuiltIn is visible for a.mp3 and gone for notes.txt, so that entry is offered
		// only for media.
		assertEquals(View.VISIBLE, dialogView(activity, "SelectionDialogLocal").findViewById(R.id.lastLayout_BuiltIn).getVisibility());
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectionDialogLocal")).dismiss();
		// The menu is dismissed and settled first, so the lookup below finds the fragment opened
		// for the second row and not the old one.
		Phone.settle();
		list.performItemClick(null, 1, 0);
		assertEquals(View.GONE, dialogView(activity, "SelectionDialogLocal").findViewById(R.id.lastLayout_BuiltIn).getVisibility());
	}
}
