/*
 * Plays a playlist by streaming each entry over HTTP from localhost, shows a foreground
 * notification with play/pause, previous, next and exit buttons, and reacts to audio focus
 * changes. Clients bind through LocalBinder, set the playlist and index, then start the service.
 * onStartCommand either starts afresh at currentIndex or handles a notification button action.
 * playSong resets the single shared MediaPlayer and prepares it asynchronously; onPrepared starts
 * it, sets isPrepared and rebuilds the notification, and onCompletion moves on through playNext or
 * playRandomSong. Progress-timer, file-name and stop requests go to the UI as local broadcasts.
 */
package com.caldeto.usbotg;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import app.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MusicPlayServiceUSB extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * Every bind gets this same binder; LocalBinder hands back this instance, so clients call its
     * methods directly in-process.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Null until initPlayer runs and again after releasePlayer or onDestroy; the playback controls
     * call initPlayer first when it is null.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Index into playlist of the song playing or last chosen; playNext and playPrevious wrap it
     * around both ends.
     */
    public int currentIndex = 0;
    /**
     * Each entry is appended unchanged to the localhost URL and URL-decoded only for display, so
     * entries hold the encoded form.
     */
    public ArrayList<String> playlist = null;
    /**
     * Checked before isRepeatOne in playNext and playPrevious, so shuffle wins when both are set;
     * onDestroy clears both.
     */
    public boolean isShuffle = false;
    public boolean isRepeatOne = false;
    /**
     * True only between onPrepared and the next playSong; read and written through the
     * synchronized isPrepared() and setPrepared.
     */
    public boolean isPrepared = false;
    // paused by a loss of audio focus, so its return resumes the song
    private boolean focusPaused = false;
    /**
     * Fetched once in onCreate and used to re-post the notification under id 1337 after
     * remoteViews changes.
     */
    public NotificationManager notificationManager = null;
    /**
     * The object last built by updateNotification; later notify calls re-post this same object
     * with edited remoteViews.
     */
    public Notification notification = null;
    public AudioManager audioManager = null;
    /**
     * Built in onCreate and passed to every focus request and to abandonAudioFocus, so the same
     * object must be used in all of them.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    public NotificationCompat.Builder notificationBuilder  = null;
    /**
     * Assigned only on the KitKat-or-later path of updateNotification.
     */
    public RemoteViews remoteViews = null;
    public NotificationChannel notificationChannel = null;

    /**
     * Returns 0 with no player or while a song is still preparing, instead of asking the player;
     * otherwise milliseconds from the player.
     */
    public int getCurrentPosition() {
        if (mediaPlayer == null)
            return 0;

        int result = 0;
        if (mediaPlayer != null && isPrepared == true)
            result = mediaPlayer.getCurrentPosition();

        return result;
    }

    /**
     * Same guard as getCurrentPosition: 0 until the current song is prepared, then its length in
     * milliseconds.
     */
    public int getDuration() {
        if (mediaPlayer == null)
            return 0;

        int result = 0;
        if (mediaPlayer != null && isPrepared == true)
            result = mediaPlayer.getDuration();

        return result;
    }

    /**
     * Builds the notification for the song at currentIndex and makes the service foreground with
     * it; onPrepared calls it each time a song starts. The title is the decoded playlist entry and
     * stays empty if decoding throws. Button intents target this service with action strings that
     * onStartCommand matches.
     */
    public void updateNotification() {
        String audioFileName = "";
        try {
            audioFileName = URLDecoder.decode(playlist.get(currentIndex), "UTF-8");
        } catch (UnsupportedEncodingException ex) {

        }

        // By clicking on icon or title
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class), 0);
        // By clicking on play or pause
        Intent playPauseIntent = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        // by clicking on previous
        Intent prevPlayIntent = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        // By clicking on next
        Intent nextPlayIntent = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        // By clicking on exit
        Intent exitPlayIntent = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);

        PendingIntent pendingPlayPintent = null;
        PendingIntent pendingPrevPintent = null;
        PendingIntent pendingNextPintent = null;
        PendingIntent pendingExitPintent = null;

        // Button intents exist only in display mode 1; otherwise all four stay null and the layout
        // buttons get no click action.
        if (MyApplication.getDisplayMode() == 1) {
            playPauseIntent.setAction("PLAYNPAUSE_MUSIC_USB");
            // All four use request code 0, but their actions differ, so the system keeps them as
            // separate PendingIntents.
            pendingPlayPintent =
                    PendingIntent.getService(getApplicationContext(), 0, playPauseIntent, 0);

            prevPlayIntent.setAction("PREV_MUSIC_USB");
            pendingPrevPintent =
                    PendingIntent.getService(getApplicationContext(), 0, prevPlayIntent, 0);

            nextPlayIntent.setAction("NEXT_MUSIC_USB");
            pendingNextPintent =
                    PendingIntent.getService(getApplicationContext(), 0, nextPlayIntent, 0);

            exitPlayIntent.setAction("EXIT_MUSIC_USB");
            pendingExitPintent =
                    PendingIntent.getService(getApplicationContext(), 0, exitPlayIntent, 0);
        }

        // Before KitKat the notification is plain text with no buttons; from KitKat on it uses the
        // notification_big layout through RemoteViews.
        if (StorageUtils.isKitKatOrLater() == false) {
            // For API Levels earlier than Android KitKat
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
            builder.setTicker(audioFileName);
            builder.setSmallIcon(R.drawable.ic_audio_white);
            builder.setContentTitle(getString(R.string.str_playing_song));
            builder.setContentText(audioFileName);
            builder.setContentIntent(pIntent);
            builder.setAutoCancel(true);
            notification = builder.build();
        } else if (StorageUtils.isKitKatOrLater() == true) {
            // For API Levels Android Kitkat or later
            // Using RemoteViews to bind custom layouts into Notification
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_big);

            remoteViews.setTextViewText(R.id.song_name_textview, audioFileName);
            remoteViews.setOnClickPendingIntent(R.id.btn_playnpause_noti, pendingPlayPintent);
            remoteViews.setOnClickPendingIntent(R.id.btn_prev_noti, pendingPrevPintent);
            remoteViews.setOnClickPendingIntent(R.id.btn_next_noti, pendingNextPintent);
            remoteViews.setOnClickPendingIntent(R.id.btn_exit_noti, pendingExitPintent);

            // The channel id matches the channel created in onCreate on Oreo and later.
            if (StorageUtils.isOreoOrLater()) {
                notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
                notificationBuilder.setSmallIcon(R.drawable.ic_audio_white);
                notificationBuilder.setContentIntent(pIntent);
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setChannelId("com.caldeto.usbotg.ONE");
            } else {
                notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
                notificationBuilder.setSmallIcon(R.drawable.ic_audio_white);
                notificationBuilder.setContentIntent(pIntent);
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setAutoCancel(true);
            }

            notification = notificationBuilder.build();
        }

        // Later notify calls use the same id 1337, so they replace this foreground notification
        // rather than add another.
        startForeground(1337, notification);
    }

    /**
     * Releases any existing player, creates a fresh one without a data source and requests audio
     * focus with the listener from onCreate, so playSong must follow. Lollipop and later tag the
     * player as music media.
     */
    public void initPlayer() {
        // a start without an action replaces the player that plays now
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        // releasePlayer drops the audio manager, so it is fetched again
        if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Set the audio stream
        if (StorageUtils.isLollipopOrLater() == true) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            mediaPlayer.setAudioAttributes(audioAttributes);

            if (StorageUtils.isOreoOrLater() == true) {
                // On Oreo and later focus may be granted late, arriving as AUDIOFOCUS_GAIN. With
                // setWillPauseWhenDucked the system sends LOSS_TRANSIENT_CAN_DUCK to the listener
                // instead of ducking by itself, and the listener lowers the volume.
                AudioFocusRequest focusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this.audioFocusListener)
                        .build();

                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } else {
            // Before Lollipop only a stream type can be set, and focus is requested through the
            // stream-based call.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // The service receives prepare, completion and error events from each new player, so
        // onPrepared and onCompletion drive playback.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Asks the player directly, so mediaPlayer must already exist.
     */
    public boolean isPlaying() {
        if (mediaPlayer.isPlaying() == true)
            return true;

        return false;
    }

    public synchronized boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Starts loading one entry: clears isPrepared, broadcasts its decoded name, waits 500 ms, then
     * resets the player and prepares it asynchronously. Playback begins only in onPrepared.
     * Callers update currentIndex themselves, so index must already be valid for playlist.
     */
    public void playSong(int index) {
        // Play song
        setPrepared(false);

        String songPath = "http://localhost:"
                + Integer.toString(55756)
                + File.separator + playlist.get(index);

        // Update file name
        Intent broadcastIntent = new Intent("UPDATE AUDIO FILE NAME_USB");
        try {
            // The extra key equals the action string. The example entry becomes "Music/a b.mp3";
            // if decoding throws, the broadcast goes out without the extra.
            broadcastIntent.putExtra("UPDATE AUDIO FILE NAME_USB", URLDecoder.decode(playlist.get(index), "UTF-8"));
        } catch (UnsupportedEncodingException e) {

        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

        // Short pause before resetting the player
        try {
            // Blocks whichever thread called playSong for half a second, including the main thread
            // when reached from onStartCommand.
            Thread.sleep(500);
        } catch (InterruptedException ex) {

        }

        Boolean isErrorCaught = false;

        try {
            // reset returns the player to its idle state, so a new source can be set even while
            // the previous song is still playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(songPath);
            // Returns at once; errors that happen later during preparation reach onError, not
            // these catch blocks.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException ex) {
            isErrorCaught = true;
        } catch (SecurityException ex) {
            isErrorCaught = true;
        } catch (IllegalStateException ex) {
            isErrorCaught = true;
        } catch (IOException ex) {
            isErrorCaught = true;
        }

        if (isErrorCaught == true) {
            // Stop the music player
            Intent actionCmdIntent = new Intent("STOP_MUSIC_PLAYER_USB");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionCmdIntent);
            return;
        }
    }

    /**
     * Order of choice: shuffle, then repeat-one, then the next index with wrap-around. With three
     * entries, index 2 plays index 0. playSong gets the new index before currentIndex is updated.
     */
    public void playNext() {
        if (mediaPlayer == null)
            initPlayer();

        if (isShuffle == true) {
            playRandomSong();
        } else if (isRepeatOne == true) {
            playSong(currentIndex);
        } else {
            // Check if playSong has reached the end
            if (currentIndex < playlist.size() - 1) {
                playSong(currentIndex + 1);
                // Update track position
                currentIndex = currentIndex + 1;
            } else {
                // Play the first track in playlist
                playSong(0);
                // Update track position
                currentIndex = 0;
            }
        }
    }

    /**
     * With no player this starts currentIndex instead of toggling. Otherwise it pauses or starts
     * and switches the notification icon to the action the button will do next: the play icon
     * after pausing, the pause icon after starting.
     */
    public void togglePlayPause() {
        if (mediaPlayer == null) {
            initPlayer();
            playSong(currentIndex);
            return;
        }

        // a song still preparing can be neither paused nor started, and has no notification yet
        if (!isPrepared()) return;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                if (StorageUtils.isKitKatOrLater())
                    remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
            } else {
                if (mediaPlayer.isPlaying() == true)
                    return;

                mediaPlayer.start();

                if (StorageUtils.isKitKatOrLater())
                    remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            }

            if (StorageUtils.isKitKatOrLater()) {
                // Re-posts under the foreground id so the changed icon appears.
                notificationManager.notify(1337, notification);
            }
        }
    }

    /**
     * Mirror of playNext: at index 0 it wraps to the last entry, for example index 3 in a
     * four-entry list.
     */
    public void playPrevious() {
        if (mediaPlayer == null)
            initPlayer();

        if (isShuffle) {
            playRandomSong();
        } else if (isRepeatOne) {
            playSong(currentIndex);
        } else {
            // Check if playSong has gone off the beginning
            if (currentIndex > 0) {
                playSong(currentIndex - 1);
                // Update track position
                currentIndex = currentIndex - 1;
            } else {
                // Play the last track in playlist
                playSong(playlist.size() - 1);
                // Update track position
                currentIndex = playlist.size() - 1;
            }
        }
    }

    /**
     * Plays trackNumber, then records it as currentIndex; playSong reads the entry before the
     * index is stored.
     */
    public void selectSong(int trackNumber) {
        if (mediaPlayer == null)
            initPlayer();

        playSong(trackNumber);
        currentIndex = trackNumber;
    }

    /**
     * nextInt(size) gives 0 to size-1; with five entries, an index from 0 to 4, which may repeat
     * the current song. Unlike playNext, currentIndex is set before playSong.
     */
    public void playRandomSong() {
        int min = 0;
        int max = playlist.size() - 1;

        int randomIndex = new Random().nextInt((max - min) + 1) + min;
        // Update current index
        currentIndex = randomIndex;
        // Play a song
        playSong(randomIndex);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MusicPlayServiceUSB", "onBind callback func is called");
        return binder;
    }

    /**
     * A single entry goes to playNext, which replays index 0 unless repeat-one or shuffle sends it
     * elsewhere. Longer lists use shuffle or playNext. An empty list matches neither branch, and
     * playback stops after the timer broadcast.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stop the progressbar timer
        Intent actionCmdIntent = new Intent("STOP_PROGRESSBAR_TIMER_USB");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionCmdIntent);

        if (playlist.size() == 1)
            playNext();
        else if (playlist.size() > 1) {
            if (isShuffle == true)
                playRandomSong();
            else
                playNext();
        }
    }

    /**
     * Runs before onStartCommand or onBind, so the managers, the channel and the focus listener
     * exist before the first initPlayer.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // releasePlayer and onDestroy set this to null; initPlayer fetches it again when needed.
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (StorageUtils.isOreoOrLater() == true) {
            notificationChannel = new NotificationChannel("com.caldeto.usbotg.ONE",
                    "Channel One",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // No sound or vibration when the notification is updated
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // focusPaused marks a pause caused by losing focus. For example, a transient loss pauses
        // the song and sets it, and the later gain resumes the song. A pause the user made leaves
        // it false, so regaining focus does not restart that song.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (mediaPlayer == null)
                            return;

                        // only a song that the loss paused resumes
                        if (focusPaused && isPrepared() && mediaPlayer.isPlaying() == false) {
                            mediaPlayer.start();

                            if (StorageUtils.isKitKatOrLater()) {
                                remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
                                notificationManager.notify(1337, notification);
                            }
                        }

                        // Cleared even when nothing resumed, so a later gain does not restart a
                        // song the user paused since.
                        focusPaused = false;
                        // Undoes the 10% ducking volume set on LOSS_TRANSIENT_CAN_DUCK.
                        mediaPlayer.setVolume(1.0f, 1.0f);

                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Pauses only a playing song, so only that song gets focusPaused and
                        // resumes when focus returns.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() == true) {
                            mediaPlayer.pause();
                            focusPaused = true;

                            if (StorageUtils.isKitKatOrLater()) {
                                remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                                notificationManager.notify(1337, notification);
                            }
                        }

                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (mediaPlayer != null && mediaPlayer.isPlaying() == true) {
                            mediaPlayer.pause();
                            focusPaused = true;

                            if (StorageUtils.isKitKatOrLater()) {
                                remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                                notificationManager.notify(1337, notification);
                            }
                        }

                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lowers both channels to 10% and keeps playing; AUDIOFOCUS_GAIN restores
                        // full volume.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() == true)
                            mediaPlayer.setVolume(0.1f, 0.1f);

                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs the same release sequence as releasePlayer, and also removes the notification, stops
     * the UI progress timer and clears the shuffle and repeat modes.
     */
    @Override
    public void onDestroy() {
        // Remove the notification from the status bar
        stopForeground(true);

        // The player is stopped (once prepared), reset and released before audio focus is abandoned.
        if (mediaPlayer != null) {
            // stop is valid only for a prepared song, and never after reset
            if (isPrepared()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            // Nulled so any later control builds a new player through initPlayer.
            mediaPlayer = null;
        }

        if (audioManager != null) {
            // Needs the same listener object that was passed to the focus requests.
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager = null;
        }

        // Deactivate the progress bar and stop the timer
        Intent actionCmdIntent = new Intent("STOP_PROGRESSBAR_TIMER_USB");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionCmdIntent);

        isShuffle = false;
        isRepeatOne = false;

        super.onDestroy();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards, and playback does not move on to the next song.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Stop the music player
        Intent actionCmdIntent = new Intent("STOP_MUSIC_PLAYER_USB");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionCmdIntent);

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Start the playback
        mediaPlayer.start();
        // Set only after start, so position, duration and seek stay inactive until playback has
        // begun.
        setPrepared(true);

        // Active the progress bar and start the timer
        Intent actionCmdIntent = new Intent("START_PROGRESSBAR_TIMER_USB");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionCmdIntent);

        // Update the background Notification
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action, such as a sticky restart or a plain start,
        // creates a new player and plays currentIndex. A restart after the process died has no
        // playlist, and the service stops.
        if (intent == null || intent.getAction() == null) {
            if (playlist == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            initPlayer();
            playSong(currentIndex);

            return START_STICKY;
        }

        // PLAYNPAUSE toggles playback and asks the UI to refresh its button. PREV and NEXT move
        // the index and rewrite the notification text and icon. EXIT only broadcasts to the UI,
        // and the service keeps running here. Unknown actions do nothing.
        if ("PLAYNPAUSE_MUSIC_USB".equals(intent.getAction())) {
            Log.d("MusicPlayServiceUSB", "onStartCommand BROADCAST_MSG_PLAYNPAUSE_MUSIC_LOCAL");
            togglePlayPause();
            // Change play/pause image button
            Intent localIntent = new Intent("UPDATE_PLAYNPAUSE_IMAGE_USB");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        } else if ("PREV_MUSIC_USB".equals(intent.getAction())) {
            Log.d("MusicPlayServiceUSB", "onStartCommand BROADCAST_MSG_PREV_MUSIC_LOCAL");
            playPrevious();

            String audioFileName="";
            try{
                // Read after playPrevious so the name matches the new currentIndex while that song
                // is still preparing; onPrepared later rebuilds the notification anyway.
                audioFileName = URLDecoder.decode(playlist.get(currentIndex), "UTF-8");
            } catch (UnsupportedEncodingException ex) {

            }

            remoteViews.setTextViewText(R.id.song_name_textview, audioFileName);
            // Change play/pause button to pause button
            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            // Re-posts the stored notification under the foreground id with the new name and the
            // pause icon.
            notificationManager.notify(1337, notification);
        } else if ("NEXT_MUSIC_USB".equals(intent.getAction())) {
            Log.d("MusicPlayServiceUSB", "onStartCommand BROADCAST_MSG_NEXT_MUSIC_LOCAL");
            playNext();

            String audioFileName="";
            try{
                audioFileName = URLDecoder.decode(playlist.get(currentIndex), "UTF-8");
            } catch (UnsupportedEncodingException ex) {

            }

            remoteViews.setTextViewText(R.id.song_name_textview, audioFileName);
            // Change play/pause button to pause button
            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            notificationManager.notify(1337, notification);
        } else if ("EXIT_MUSIC_USB".equals(intent.getAction())) {
            Log.d("MusicPlayServiceUSB", "onStartCommand BROADCAST_MSG_EXIT_MUSIC_LOCAL");

            Intent localIntent = new Intent("EXIT_FROM_NOTIFICATION_USB");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        }

        // For action intents, Service's default return, START_STICKY for current targets, keeps
        // the service restartable.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the index only; the next start without an action, or togglePlayPause with no player,
     * plays it.
     */
    public synchronized void setCurrentIndex(int loc) {
        this.currentIndex = loc;
    }

    /**
     * Keeps the caller's list itself, not a copy, so changes the caller makes to it change what
     * the service plays.
     */
    public synchronized void setPlaylist(ArrayList<String> playlist) {
        this.playlist = playlist;
    }

    public synchronized void setPrepared(boolean isPrepared) {
        this.isPrepared = isPrepared;
    }

    /**
     * Position in milliseconds; ignored while no song is prepared.
     */
    public synchronized void seekTo(int seekPos) {
        if (mediaPlayer != null && isPrepared == true)
            mediaPlayer.seekTo(seekPos);
    }

    /**
     * Frees the player and audio focus but keeps the notification, playlist, index and modes, so
     * the next control rebuilds the player through initPlayer.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            // stop is valid only for a prepared song, and never after reset
            if (isPrepared()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager = null;
        }
    }

    /**
     * getService is package-private, so only code in this package can get the service instance
     * from the binder.
     */
    public class LocalBinder extends Binder {
        MusicPlayServiceUSB getService() {
            return MusicPlayServiceUSB.this;
        }
    }
}
