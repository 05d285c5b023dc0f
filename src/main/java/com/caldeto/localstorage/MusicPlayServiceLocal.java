/*
 * Plays audio files from one directory as an Android service that clients bind to in-process and
 * that the notification's buttons also start with actions. Clients set the playlist of file names
 * and the directory, then call the control methods. playTrack resets the shared MediaPlayer and
 * prepares the track asynchronously. onPrepared starts playback, marks the player prepared and
 * shows the foreground notification. onCompletion moves on to the next track, and audio focus
 * changes pause, resume or duck the player. Progress and state changes reach the UI through local
 * broadcasts. On KitKat and later, the notification must already exist before the toggle, focus
 * and button handlers can update its RemoteViews.
 */
package com.caldeto.localstorage;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import app.storage.StorageUtils;

import com.caldeto.usbotg.MainActivity;
import com.caldeto.usbotg.MyApplication;
import com.caldeto.usbotg.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The service itself is the prepared, completion and error listener on each player it creates, and
 * the focus listener with the audio manager.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MusicPlayServiceLocal extends Service implements MediaPlayer.OnPreparedListener,
                                                                MediaPlayer.OnCompletionListener,
                                                                MediaPlayer.OnErrorListener,
                                                                AudioManager.OnAudioFocusChangeListener {
    /**
     * Null until initPlayer runs; releasePlayer and onDestroy set it back to null, and the play
     * methods check for null and create a new player.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Hands back this service instance, so it works only for clients in the same process.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Index into playlist of the track being played. playNext and playPrevious wrap it around at
     * both ends.
     */
    public int currentIndex = 0;
    public boolean shuffle = false;
    public boolean repeatOne = false;
    /**
     * Cleared at the start of playTrack and set in onPrepared. It guards every call that is
     * invalid on a player that has not finished preparing.
     */
    public boolean prepared = false;
    // paused by a loss of audio focus, so its return resumes the track
    private boolean focusPaused = false;
    /**
     * Holds file names relative to musicDirectory; playTrack joins the two. It stays null until
     * setPlaylist is called.
     */
    public ArrayList<String> playlist = null;
    public File musicDirectory = null;

    public NotificationChannel notificationChannel = null;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Built only on KitKat and later. The notification holds these views, so changing its
     * play/pause image and posting the same notification again updates what is shown.
     */
    public RemoteViews remoteViews = null;

    public AudioManager audioManager = null;

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can get the service from the binder.
         */
        MusicPlayServiceLocal getService() {
            return MusicPlayServiceLocal.this;
        }
    }

    ////////////////////////////////////////////////////////          getters          ///////////////////////////////////////////////////////////
    public int getPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getDuration();
        }

        return 0;
    }

    ////////////////////////////////////////////////////     player controller methods     ///////////////////////////////////////////////////////
    public void showNotification() {

        // By the time onPrepared calls this, the play methods have already moved currentIndex, so
        // the title is the new track.
        String currentTrackTitle = playlist.get(currentIndex);

        Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent main_pending = PendingIntent.getActivity(getApplicationContext(), 0, mainActivity, 0);

        Intent play_pause = new Intent(getApplicationContext(), MusicPlayServiceLocal.class);
        Intent prev = new Intent(getApplicationContext(), MusicPlayServiceLocal.class);
        Intent next = new Intent(getApplicationContext(), MusicPlayServiceLocal.class);
        Intent exit = new Intent(getApplicationContext(), MusicPlayServiceLocal.class);

        PendingIntent playPausePending = null;
        PendingIntent prevPending = null;
        PendingIntent nextPending = null;
        PendingIntent exitPending = null;

        // The service PendingIntents are built only in display mode 0. In any other mode all four
        // stay null and are passed as null to the buttons. All four share request code 0 but have
        // different actions, so they stay separate PendingIntents.
        if (MyApplication.getDisplayMode() == 0) {

            play_pause.setAction("PLAYNPAUSE_MUSIC_LOCAL");
            playPausePending = PendingIntent.getService(getApplicationContext(), 0, play_pause, 0);

            prev.setAction("PREV_MUSIC_LOCAL");
            prevPending = PendingIntent.getService(getApplicationContext(), 0, prev, 0);

            next.setAction("NEXT_MUSIC_LOCAL");
            nextPending = PendingIntent.getService(getApplicationContext(), 0, next, 0);

            exit.setAction("EXIT_MUSIC_LOCAL");
            exitPending = PendingIntent.getService(getApplicationContext(), 0, exit, 0);
        }
        else {
            MyApplication.getDisplayMode();
        }

        // simple notification before KitKat
        if (!StorageUtils.isKitKatOrLater()) {

            // create builder
            NotificationCompat.Builder mBuilder;
            // Before KitKat there is only a text notification with no buttons, and a tap on it
            // opens MainActivity.
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");

            // add to the builder
            mBuilder.setTicker(currentTrackTitle);
            mBuilder.setSmallIcon(R.drawable.ic_audio_white);
            mBuilder.setContentTitle(getString(R.string.str_playing_song));
            mBuilder.setContentText(currentTrackTitle);
            mBuilder.setContentIntent(main_pending);
            mBuilder.setAutoCancel(true);

            // create notification
            notification = mBuilder.build();

        }
        // custom notification from KitKat on
        else if (StorageUtils.isKitKatOrLater()) {

            // change the song name accordingly
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_big);
            // On KitKat and later the custom layout carries the title and four buttons, and the
            // player controls later change its images.
            remoteViews.setTextViewText(R.id.song_name_textview, currentTrackTitle);

            remoteViews.setOnClickPendingIntent(R.id.btn_playnpause_noti, playPausePending);
            remoteViews.setOnClickPendingIntent(R.id.btn_prev_noti, prevPending);
            remoteViews.setOnClickPendingIntent(R.id.btn_next_noti, nextPending);
            remoteViews.setOnClickPendingIntent(R.id.btn_exit_noti, exitPending);

            // from Oreo on the channel id is set as well
            if (StorageUtils.isOreoOrLater()) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
                notificationBuilder.setSmallIcon(R.drawable.ic_audio_white);
                notificationBuilder.setContentIntent(main_pending);
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setChannelId("com.caldeto.usbotg.ONE");

            }
            // before Oreo
            else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
                notificationBuilder.setSmallIcon(R.drawable.ic_audio_white);
                notificationBuilder.setContentIntent(main_pending);
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setAutoCancel(true);
            }

            // create notification
            notification = notificationBuilder.build();
        }

        // display notification
        startForeground(1337, notification);
    }

    /**
     * Any existing player is released before a new one is made, so at most one player is held at a
     * time. Audio focus is requested each time a player is created.
     */
    public void initPlayer() {
        // a start without an action replaces the player that plays now
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // This service is the focus listener, so onAudioFocusChange pauses, resumes and ducks this
        // player. releasePlayer drops the audio manager, so it is fetched again.
        if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Reads the player field directly, so initPlayer must have run first.
     */
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    /**
     * Does not change currentIndex; callers set it themselves. The track name is broadcast before
     * preparation starts, and the calling thread then blocks for half a second.
     */
    public void playTrack(int trackIndex) {

        setPrepared(false);

        // update controls panel accordingly
        Intent intent = new Intent("UPDATE AUDIO FILE NAME");
        intent.putExtra("UPDATE AUDIO FILE NAME", playlist.get(trackIndex));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {}

        Boolean error = false;
        try {
            // reset puts the player back to idle, which setDataSource needs even if the previous
            // track is still playing.
            mediaPlayer.reset();
            // For example, directory /x/Music and entry a.mp3 give /x/Music/a.mp3.
            mediaPlayer.setDataSource(musicDirectory.getAbsolutePath() + File.separator + playlist.get(trackIndex));
            // Returns at once. Playback starts later in onPrepared, and a failure during
            // preparation reaches onError.
            mediaPlayer.prepareAsync();
        }
        catch (IllegalArgumentException ex) {
            error = true;
        }
        catch (SecurityException ex) {
            error = true;
        }
        catch (IllegalStateException ex) {
            error = true;
        }
        catch (IOException ex) {
            error = true;
        }

        // Any of the four exceptions ends in the same broadcast. prepared stays false, so the
        // guarded calls do nothing.
        if (error) {
            Intent i = new Intent("STOP_MUSIC_PLAYER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    }

    /**
     * shuffle is checked before repeatOne. With neither set, the index wraps: with 3 tracks and
     * currentIndex 2, track 0 plays next.
     */
    public void playNext() {
        if (mediaPlayer == null) {
            initPlayer();
        }

        if (shuffle) {
            playRandom();
        }
        else {
            if (repeatOne) {
                playTrack(currentIndex);
            }
            else {
                // playTrack gets the target index directly, so the order of these two lines does
                // not change which file is prepared.
                if (currentIndex < playlist.size() - 1) {
                    playTrack(currentIndex + 1);
                    ++currentIndex;
                } else {
                    playTrack(0);
                    currentIndex = 0;
                }
            }
        }
    }

    /**
     * With no player, this creates one and starts the current track. With a player, it does
     * nothing until the track is prepared. On KitKat and later it needs showNotification to have
     * built remoteViews and notification.
     */
    public void togglePlayPause() {
        if (mediaPlayer != null) {
            // a track still preparing can be neither paused nor started
            if (!isPrepared()) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                if (StorageUtils.isKitKatOrLater()) {
                    remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                    // Posting again under the same id makes the changed play icon show.
                    notificationManager.notify(1337, notification);
                }
            }
            else if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();

                if (StorageUtils.isKitKatOrLater()) {
                    remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
                    notificationManager.notify(1337, notification);
                }
            }

        } else {
            initPlayer();
            playTrack(currentIndex);
        }
    }

    /**
     * Mirrors playNext. With 4 tracks and currentIndex 0, it goes to index 3.
     */
    public void playPrevious() {
        if (mediaPlayer == null) {
            initPlayer();
        }

        if (shuffle) {
            playRandom();
        }
        else {
            if (repeatOne) {
                playTrack(currentIndex);
            }
            else {
                if (currentIndex > 0) {
                    playTrack(currentIndex - 1);
                    --currentIndex;
                } else {
                    playTrack(playlist.size() - 1);
                    currentIndex = playlist.size() - 1;
                }
            }
        }
    }

    /**
     * trackIndex must be a valid playlist index, or playlist.get throws in playTrack.
     */
    public void playTrackAt(int trackIndex) {

        if (mediaPlayer == null) {
            initPlayer();
        }

        playTrack(trackIndex);
        currentIndex = trackIndex;
    }

    /**
     * The bound works out to playlist.size(), so with 5 tracks the index is 0 to 4 and may repeat
     * the current one. An empty playlist makes nextInt throw.
     */
    public void playRandom() {

        Random random = new Random();
        int index = random.nextInt((playlist.size() - 1 - 0) + 1) + 0;

        currentIndex = index;
        playTrack(index);
    }

    /**
     * Ignored until the track is prepared.
     */
    public synchronized void seekTo(int position) {

        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public synchronized void setMusicDirectory(File musicDirectory) {
        this.musicDirectory = musicDirectory;
    }

    /**
     * Only moves the index; the next play or toggle call uses it.
     */
    public synchronized void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    ////////////////////////////////////////////////////////      interface methods    ////////////////////////////////////////////////////////

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus events that arrive after the player is released are ignored.
        if (mediaPlayer == null) {
            return;
        }

        switch(focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) {
                    // only a track that the loss paused resumes
                    if (focusPaused && isPrepared() && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();

                        if (StorageUtils.isKitKatOrLater()) {
                            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
                            notificationManager.notify(1337, notification);
                        }
                    }
                    focusPaused = false;

                    // restore full volume, also after ducking
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            // Permanent and transient loss are handled the same way: the track pauses, and the
            // flag lets a later gain resume it.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        focusPaused = true;

                        if (StorageUtils.isKitKatOrLater()) {
                            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                            notificationManager.notify(1337, notification);
                        }
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // pause temporarily until user returns back
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        focusPaused = true;

                        if (StorageUtils.isKitKatOrLater()) {
                            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                            notificationManager.notify(1337, notification);
                        }
                    }
                }
                break;

            // Ducking lowers the volume to a tenth without pausing, and the gain case restores it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind.
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // stop the timer
        Intent intent = new Intent("STOP_PROGRESSBAR_TIMER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // start the next track or whichever
        if (playlist.size() == 1 || playlist.size() > 1) {
            if (shuffle && playlist.size() > 1) {
                playRandom();
            }
            else {
                playNext();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched here for the first play. releasePlayer clears it, and initPlayer fetches it
        // again.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create notification channel for oreo or later
        if (StorageUtils.isOreoOrLater()) {
            // The id must match the one the builders use in showNotification.
            notificationChannel = new NotificationChannel("com.caldeto.usbotg.ONE", "Channel One", NotificationManager.IMPORTANCE_DEFAULT);

            // A null sound and no vibration keep the repeated notify calls silent.
            Uri soundUri = null;
            notificationChannel.setSound(soundUri, null);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);

        if (mediaPlayer != null) {
            // stop is valid only for a prepared track, and never after reset
            if (isPrepared()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }

        Intent intent = new Intent("STOP_PROGRESSBAR_TIMER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The play modes reset whenever the service is destroyed.
        shuffle = false;
        repeatOne = false;

        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        Intent intent = new Intent("STOP_MUSIC_PLAYER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts before the flag is set, and the timer broadcast and notification follow,
        // so the UI timer begins with audio already playing.
        mp.start();
        setPrepared(true);

        // count the time here
        Intent intent = new Intent("START_PROGRESSBAR_TIMER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // create notification as music is ready to play
        showNotification();
    }

    /**
     * Non-null actions come from the notification buttons built in showNotification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is what the system delivers when it restarts a START_STICKY service. That
        // case, and a start with no action, both begin the current track on a new player; a
        // restart after the process died has no playlist, and the service stops.
        if (intent == null || intent.getAction() == null) {
            if (playlist == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            initPlayer();
            playTrack(currentIndex);

            return START_STICKY;
        }

        // notification play/pause button pressed
        if ("PLAYNPAUSE_MUSIC_LOCAL".equals(intent.getAction())) {
            togglePlayPause();

            // update play/pause image
            Intent i = new Intent("UPDATE_PLAYNPAUSE_IMAGE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
        // notification previous button pressed
        else if ("PREV_MUSIC_LOCAL".equals(intent.getAction())) {
            playPrevious();

            // notification
            String currentTrackTitle = playlist.get(currentIndex);
            remoteViews.setTextViewText(R.id.song_name_textview, currentTrackTitle);

            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            notificationManager.notify(1337, notification);
        }
        // notification next button pressed
        else if ("NEXT_MUSIC_LOCAL".equals(intent.getAction())) {
            playNext();

            // notification
            String currentTrackTitle = playlist.get(currentIndex);
            remoteViews.setTextViewText(R.id.song_name_textview, currentTrackTitle);

            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            notificationManager.notify(1337, notification);
        }
        // notification exit button pressed
        else if ("EXIT_MUSIC_LOCAL".equals(intent.getAction())) {
            // Only the broadcast is sent; the service does not stop itself here.
            Intent i = new Intent("EXIT_FROM_NOTIFICATION");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shares this object's lock with isPrepared, seekTo and the other synchronized setters.
     */
    public synchronized void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /**
     * Stores the list as given; playTrack and the index moves read this same list.
     */
    public synchronized void setPlaylist(ArrayList<String> playlist) {
        this.playlist = playlist;
    }

    /**
     * Does the same player and focus cleanup as onDestroy but leaves the notification and service
     * running. A later toggle or play call creates a new player.
     */
    public void releasePlayer() {

        if (mediaPlayer != null) {
            // stop is valid only for a prepared track, and never after reset
            if (isPrepared()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
    }
}
