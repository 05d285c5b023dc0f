/*
 * Drives the local-storage screen over a temporary folder that holds two empty songs and two
 * photos. It checks three things: music playback through the local music service, the service's
 * player states under audio focus changes, and photo viewing in the viewer and as grid thumbnails.
 * Each test calls start(), which fills the folder, points local storage at it and launches
 * MainActivity. The music tests fetch the service before start and then read its mediaPlayer and
 * flags directly. Phone.settle() follows each tap before anything the tap set off is checked.
 */
package com.caldeto.usbotg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import com.caldeto.localstorage.MusicPlayServiceLocal;
import com.caldeto.showimage.PhotoViewerActivity;
import host.Phone;
import host.UsbDriveShadow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDriveShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalMediaTest {
	/**
	 * A fresh folder for each test, so files written in one test never show in another test's
	 * list.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sorted by name, the rows come out as a.mp3, b.mp3, p1.png, p2.png, and the row positions in
	 * the tests rely on that order.
	 */
	private MainActivity start() throws Exception {
		MyApplication.setUsbConnected(false);
		for (String song : new String[] {"a.mp3", "b.mp3"}) {
			File file = new File(tmp.getRoot(), song);
			file.createNewFile();
			// The songs are empty files, so each path is registered with a 60000 ms duration and
			// no preparation delay to give the shadow player media it can prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		for (String photo : new String[] {"p1.png", "p2.png"}) {
			// Each photo is a real 64 by 64 PNG filled with one colour, so a decoded thumbnail can
			// be checked pixel by pixel.
			Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFF00FF00);
			try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), photo))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Phone.localStorage(tmp.getRoot());
		return Phone.start().get();
	}

	@Test
	public void playsTheFoldersMusicWithItsControls() throws Exception {
		MusicPlayServiceLocal service = Phone.service(MusicPlayServiceLocal.class);
		MainActivity activity = start();
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 0, 0);
		// Row 0 is a.mp3; settling and then delivering the service's pending starts is what lets
		// its player take that song.
		Phone.settle();
		Phone.deliverStarts(service);
		assertEquals(DataSource.toDataSource(new File(tmp.getRoot(), "a.mp3").getPath()), shadowOf(service.mediaPlayer).getDataSource());

		// From a.mp3 the next button moves to b.mp3, the second and last track.
		activity.findViewById(R.id.btn_nextLocal).performClick();
		Phone.settle();
		assertEquals(DataSource.toDataSource(new File(tmp.getRoot(), "b.mp3").getPath()), shadowOf(service.mediaPlayer).getDataSource());

		// Shuffle sets the service's flag; repeat then sets repeat-one and clears shuffle, so the
		// two modes are never held together.
		activity.findViewById(R.id.btn_shuffleLocal).performClick();
		assertTrue(service.shuffle);
		activity.findViewById(R.id.btn_repeatLocal).performClick();
		assertTrue(service.repeatOne && !service.shuffle);
		// A second repeat press changes the mode again before the notification's buttons are
		// tried.
		activity.findViewById(R.id.btn_repeatLocal).performClick();

		// the notification's buttons: next wraps to the first track, exit closes the screen
		Phone.pressNotificationButton(service, "NEXT_MUSIC_LOCAL");
		assertEquals(DataSource.toDataSource(new File(tmp.getRoot(), "a.mp3").getPath()), shadowOf(service.mediaPlayer).getDataSource());
		// The exit action is sent to the service, but its effect is checked on the activity.
		Phone.pressNotificationButton(service, "EXIT_MUSIC_LOCAL");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theMusicServiceKeepsToItsPlayersStatesAndToAudioFocus() throws Exception {
		// a call in a state the player does not allow fails, as on the phone
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// With the ASSERT behaviour set through the create listener, every player the service
		// makes fails the test on a call its state forbids, so each step below also checks the
		// service's order of calls.
		MusicPlayServiceLocal service = Phone.service(MusicPlayServiceLocal.class);
		// a new process: the screen's flag from the other test's music is gone
		com.caldeto.localstorage.LocalStorageFragment.musicPlaying = false;
		MainActivity activity = start();
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 0, 0);
		Phone.settle();
		Phone.deliverStarts(service);
		// Kept because the service replaces its player further down, and the later state checks
		// are made on this first one.
		android.media.MediaPlayer first = service.mediaPlayer;
		// ducked, then focus back: full volume again
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		// A left volume of 1.0 shows the duck was undone when focus came back.
		assertEquals(1.0f, shadowOf(first).getLeftVolume(), 0f);
		// paused by the user, a short loss and its end leave it paused
		service.togglePlayPause();
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());

		// a start without an action replaces the player; a toggle waits for the new track
		service.onStartCommand(new Intent(), 0, 0);
		// END is the state of a released shadow player, so the old player was freed and not just
		// stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		service.togglePlayPause();
		Phone.settle();
		// released, the player comes back at the next toggle
		service.releasePlayer();
		service.togglePlayPause();
		Phone.settle();
		// service.mediaPlayer is read afresh, so STARTED shows a new player was made and started
		// rather than the released one being used again.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
		service.onDestroy();

		// a restart after the process died has no playlist: the service stops
		MusicPlayServiceLocal restarted = Robolectric.buildService(MusicPlayServiceLocal.class).create().get();
		restarted.onStartCommand(null, 0, 0);
		// isStoppedBySelf shows the service called stopSelf itself when handed a null intent.
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void showsPhotosInTheViewerAndAsGridThumbnails() throws Exception {
		MainActivity activity = start();
		((ListView) activity.findViewById(R.id.listview_layoutLocal)).performItemClick(null, 3, 0);
		// Row 3 is p2.png; counted among the photos alone it is the second, so the viewer is asked
		// for position 1 and not the row number.
		Phone.settle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Resolving the intent checks which activity it reaches, however the intent was built.
		assertEquals(PhotoViewerActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		assertEquals(Arrays.asList(tmp.getRoot() + "/p1.png", tmp.getRoot() + "/p2.png"), intent.getStringArrayListExtra("strAllPhotoFileNamesArray"));
		assertEquals(1, intent.getIntExtra("strSelectedPhotoPosition", 0));

		shadowOf(activity).clickMenuItem(R.id.action_grid);
		GridView grid = activity.findViewById(R.id.gridview_layoutLocal);
		// The first getView call only starts the thumbnail load; after settling, a second call for
		// position 2, p1.png, returns the row with the decoded bitmap.
		grid.getAdapter().getView(2, null, grid);
		Phone.settle();
		ImageView icon = grid.getAdapter().getView(2, null, grid).findViewById(R.id.grid_icon);
		// Pixel (1,1) must have the colour the PNGs were filled with, so the thumbnail was decoded
		// from the file and is not a placeholder.
		assertEquals(0xFF00FF00, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));
	}
}
