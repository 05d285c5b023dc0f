/*
 * Robolectric tests of the media path from a FAT32 drive image holding two songs, a video and a
 * photo. The app opens on its USB screen, and a tapped file either plays in MusicPlayServiceUSB,
 * shows in PhotoViewerActivity or goes to another app. In each case the file is reached through a
 * local HTTP URL that the app serves from the drive. Each song URL is given to ShadowMediaPlayer
 * with a 60-second duration, since the shadow player cannot handle a data source it has no media
 * info for.
 */
package com.caldeto.usbotg;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.caldeto.showimage.PhotoViewerActivity;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;
import host.Phone;
import host.UsbDriveShadow;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDriveShadow.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class UsbMediaTest {
	/**
	 * The file is named "a song.mp3" on the drive, so this constant expects its space to appear as
	 * '+' in the URL the app builds.
	 */
	private static final String A = "http://localhost:55756/a+song.mp3";
	private static final String B = "http://localhost:55756/b.mp3";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<MainActivity> controller;
	/**
	 * Filled by start() with i*7 cast to a byte, so every range read back over HTTP has its own
	 * content; for example byte 100 is (byte) 700 = 188 - 256 = -68.
	 */
	private final byte[] song = new byte[5000];

	/**
	 * Builds and attaches the drive, points local storage at the temporary folder and sets
	 * listPref to "1" so the app opens on the USB screen. The taps that follow take rows 0, 2 and
	 * 3 as "a song.mp3", "clip.mp4" and "red.png", which is the order the files are added here.
	 * The controller is kept for leave().
	 */
	private MainActivity start() throws Exception {
		for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 7);
		File image = tmp.newFile("drive.img");
		FileDisk disk = FileDisk.create(image, 40L * 1024 * 1024);
		FatFileSystem fs = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).format();
		FsDirectory root = fs.getRoot();
		root.addFile("a song.mp3").getFile().write(0, ByteBuffer.wrap(song));
		root.addFile("b.mp3").getFile().write(0, ByteBuffer.wrap(new byte[100]));
		root.addFile("clip.mp4").getFile().write(0, ByteBuffer.wrap(new byte[100]));
		root.addFile("red.png").getFile().write(0, ByteBuffer.wrap(UsbStorageFragmentTest.png()));
		// The file system and the disk are closed before the image is attached, so everything
		// written is in the file the app then reads.
		fs.close();
		disk.close();
		Phone.usbDrive(image);
		Phone.localStorage(tmp.getRoot());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listPref", "1").commit();
		controller = Phone.start();
		return controller.get();
	}

	@After
	public void leave() {
		// Destroys the activity only if a test left it running, so the app's server is gone before
		// the next test, which serves on the same port.
		if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
	}

	/**
	 * Performs a click on a row of the drive list by its position and then lets the work it
	 * started finish.
	 */
	private void tap(MainActivity activity, int position) {
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, position, 0);
		Phone.settle();
	}

	@Test
	public void playsMusicFromTheDriveOverHttp() throws Exception {
		for (String url : new String[] {A, B}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		MusicPlayServiceUSB service = Phone.service(MusicPlayServiceUSB.class);
		MainActivity activity = start();
		// the platform lets the app reach its own server at localhost over plain HTTP
		assertTrue((activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
		tap(activity, 0);
		// The tap starts the service through an intent, which reaches the service only when
		// delivered here; afterwards its player holds song A.
		Phone.deliverStarts(service);
		assertEquals(DataSource.toDataSource(A), shadowOf(service.mediaPlayer).getDataSource());

		activity.findViewById(R.id.btn_nextLocal).performClick();
		Phone.settle();
		assertEquals(DataSource.toDataSource(B), shadowOf(service.mediaPlayer).getDataSource());

		// Shuffle is switched on; a repeat press then turns repeat-one on and shuffle off, so the
		// two modes exclude each other. The second repeat press changes the mode again, and the
		// test does not check the result.
		activity.findViewById(R.id.btn_shuffleLocal).performClick();
		assertTrue(service.isShuffle);
		activity.findViewById(R.id.btn_repeatLocal).performClick();
		assertTrue(service.isRepeatOne && !service.isShuffle);
		activity.findViewById(R.id.btn_repeatLocal).performClick();
		android.widget.SeekBar seek = activity.findViewById(R.id.playMusicProgressBarLocal);
		// Seeking to 30000 ms as a user change and then pressing forward gives 40000, so forward
		// skips 10 seconds.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		Phone.settle();
		activity.findViewById(R.id.btn_forwardLocal).performClick();
		Phone.settle();
		assertEquals(40000, service.getCurrentPosition());

		// the notification's buttons start the service with their actions
		Phone.pressNotificationButton(service, "PREV_MUSIC_USB");
		// The previous track button on the notification, pressed while on B, goes back to A.
		assertEquals(DataSource.toDataSource(A), shadowOf(service.mediaPlayer).getDataSource());
		Phone.pressNotificationButton(service, "EXIT_MUSIC_USB");
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.musicLayoutLocal).getVisibility());

		HttpURLConnection http = (HttpURLConnection) new URL(A).openConnection();
		// The range 100-199 is inclusive, so the server must answer 206 Partial Content with
		// exactly 100 bytes, song[100] to song[199].
		http.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, http.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = http.getInputStream()) {
			in.transferTo(body);
		}
		assertArrayEquals(Arrays.copyOfRange(song, 100, 200), body.toByteArray());
	}

	@Test
	public void theDrivesMusicServiceWaitsForItsTrackAndStopsWithoutAPlaylist() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// a call in a state the player does not allow fails, as on the phone
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		MusicPlayServiceUSB service = Phone.service(MusicPlayServiceUSB.class);
		tap(start(), 0);
		Phone.deliverStarts(service);
		// play/pause pressed while the track is still preparing
		service.onStartCommand(new Intent(), 0, 0);
		service.togglePlayPause();
		Phone.settle();
		// The player ends up STARTED after settling; under ASSERT, a start() made while it was
		// still preparing would have thrown.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
		service.releasePlayer();

		// a restart after the process died has no playlist: the service stops
		MusicPlayServiceUSB restarted = org.robolectric.Robolectric.buildService(MusicPlayServiceUSB.class).create().get();
		restarted.onStartCommand(null, 0, 0);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void opensPhotosInTheViewerAndVideoInAnotherApp() throws Exception {
		MainActivity activity = start();
		// Row 3, red.png, must open PhotoViewerActivity with the USB flag set to 1 and the list of
		// the drive's photos, which here is only red.png.
		tap(activity, 3);
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(1, photo.getIntExtra("strIsUsbDevice", 0));
		assertEquals(Arrays.asList("red.png"), photo.getStringArrayListExtra("strAllPhotoFileNamesArray"));
		PhotoViewerActivity viewer = org.robolectric.Robolectric.buildActivity(PhotoViewerActivity.class, photo).setup().get();
		android.widget.ImageView shown = viewer.findViewById(R.id.photoImageView);
		// The viewer gets its bitmap in the background, so settling is repeated up to 20 times
		// until a 64-pixel-wide bitmap (the size of the PNG) appears; its pixel must then be the
		// PNG's red.
		for (int i = 0; i < 20 && !(shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 64); i++) {
			Phone.settle();
		}
		assertEquals(0xFFFF0000, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 1));

		// Row 2, clip.mp4, is handed out as ACTION_VIEW with its served URL and the type
		// video/mp4.
		tap(activity, 2);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://localhost:55756/clip.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());

		// From here Robolectric throws on an activity start that nothing resolves; no app handles
		// the video, so the same tap must end in a toast instead of a crash.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(activity, 2);
		assertEquals("No app can open this file", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectionMenuOpensAMediaFileWithAnotherAppWhenTheSettingAsksForIt() throws Exception {
		// With listClickMediaFilePref set to "1", tapping a song opens a choice dialog instead of
		// playing it; item 1 must start another app with the song's URL and the type audio/mpeg.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listClickMediaFilePref", "1").commit();
		MainActivity activity = start();
		tap(activity, 0);
		android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(1);
		Phone.settle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(A, open.getDataString());
		assertEquals("audio/mpeg", open.getType());
	}
}
