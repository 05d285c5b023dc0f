/*
 * Plays audio files from one directory as a foreground service. A bound client hands over a
 * playlist of file names and the directory, and playSong resets a single MediaPlayer and prepares
 * the chosen file asynchronously. onPrepared then starts it, marks it prepared and posts a
 * notification under id 1337. Next, previous, shuffle, repeat and completion only pick the index
 * passed to playSong. Notification buttons come back as actions through onStartCommand, and local
 * broadcasts tell the UI about song names, errors and the progress timer, so setPlaylist and
 * setMusicDirectory must run before any song is played.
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
 * Bound clients read and write the public fields directly through MusicBinder. The synchronized
 * methods lock this instance around the prepared flag, playlist, directory, index and seeks.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MusicPlayServiceSdCard extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
        , MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Holds file names relative to musicDirectory, which playSong joins with File.separator. It
     * stays null until setPlaylist, and onStartCommand stops the service when it is still null.
     */
    public ArrayList<String> playlist;
    public MediaPlayer mediaPlayer = null;
    public final IBinder binder = new MusicBinder();
    /**
     * The navigation methods update this index after calling playSong, so playSong broadcasts the
     * name of the song at the index it was given.
     */
    public int currentSongIndex = 0;
    public File musicDirectory = null;
    public boolean shuffleEnabled = false;
    public boolean repeatOne = false;
    /**
     * False from the start of playSong until onPrepared. While it is false, the getters return 0
     * and seekTo and togglePlayPause do nothing.
     */
    public boolean prepared = false;
    // paused by a loss of audio focus, so its return resumes the song
    private boolean focusPaused = false;
    public NotificationChannel notificationChannel = null;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Built by showNotification only on KitKat or later. Later changes edit this object and
     * re-post the same notification under id 1337.
     */
    public RemoteViews remoteViews = null;
    public AudioManager audioManager = null;

    /**
     * Sets the fields to the same values their initializers already give them.
     */
    public MusicPlayServiceSdCard() {
       playlist = null;
       mediaPlayer =  null;
       currentSongIndex = 0;
       musicDirectory = null;
       shuffleEnabled = false;
       repeatOne = false;
       prepared = false;
    }

    /**
     * Returns 0 while no player exists or a song is still preparing, so the UI never queries a
     * player that has not finished preparing.
     */
    public int getPlaybackPosition() {
        if( mediaPlayer==null || !prepared )
            return 0;
        else {
            return mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Returns the length in milliseconds, or 0 under the same conditions as getPlaybackPosition.
     */
    public int getTrackDuration() {
        if( mediaPlayer == null || !prepared)
            return  0;
        else {
            return mediaPlayer.getDuration();
        }
    }

    /**
     * Builds the foreground notification for the song at currentSongIndex. onPrepared calls it
     * each time a song becomes prepared, so every track rebuilds it from scratch.
     */
    public void showNotification() {
        Intent noti_intent;
        Intent noti_prev;
        Intent noti_next;
        Intent noti_exit;
        PendingIntent callingPendingIntent;
        PendingIntent play_pendingIntent = null;
        PendingIntent prev_pendingIntent = null;
        PendingIntent next_pendingIntent = null;
        PendingIntent exit_pendingIntent = null;
        String title  =  playlist.get(currentSongIndex);
        noti_intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification body opens MainActivity.
        callingPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, noti_intent, 0);

        // All four intents target this service, and onStartCommand dispatches on their actions.
        noti_intent = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
        noti_prev = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
        noti_next = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
        noti_exit = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);

        int displaymode = MyApplication.getDisplayMode();
        if( displaymode == 2) {
            noti_intent.setAction("PLAYNPAUSE_MUSIC_SDCARD");
            // The four PendingIntents share request code 0 but carry different actions. Because
            // Intent matching compares actions, each one stays a separate PendingIntent.
            play_pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    noti_intent, 0);

            noti_prev.setAction("PREV_MUSIC_SDCARD");
            prev_pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    noti_prev, 0);

            noti_next.setAction("NEXT_MUSIC_SDCARD");
            next_pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    noti_next, 0);

            noti_exit.setAction("EXIT_MUSIC_SDCARD");
            exit_pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    noti_exit, 0);
        }
        else {
            // other display modes leave the notification buttons without actions
            MyApplication.getDisplayMode();
        }

        // Before KitKat the notification is plain text with a ticker and has no playback buttons.
        if (!StorageUtils.isKitKatOrLater()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");

            builder.setTicker(title);
            builder.setSmallIcon(R.drawable.ic_audio_white);
            builder.setContentTitle(getString(R.string.str_playing_song));

            builder.setContentText(title);
            builder.setContentIntent(callingPendingIntent);
            builder.setAutoCancel(true);

            notification = builder.build();

        } else if (StorageUtils.isKitKatOrLater()) {
            // Uses the notification_big layout, which shows the song name and four buttons wired
            // to the PendingIntents above.
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_big);

            String songfilename = title;
            remoteViews.setTextViewText(R.id.song_name_textview, songfilename);

            remoteViews.setOnClickPendingIntent(R.id.btn_playnpause_noti, play_pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btn_prev_noti, prev_pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btn_next_noti, next_pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btn_exit_noti, exit_pendingIntent);

            // Both branches name the channel in the builder's constructor, and the Oreo branch
            // also sets it explicitly. onCreate creates that channel before any notification is
            // posted.
            if (StorageUtils.isOreoOrLater()) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
                notificationBuilder.setSmallIcon(R.drawable.ic_audio_white);

                notificationBuilder.setContentIntent(callingPendingIntent);
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setChannelId("com.caldeto.usbotg.ONE");
            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotg.ONE");
                notificationBuilder.setSmallIcon(R.drawable.ic_audio_white);

                notificationBuilder.setContentIntent(callingPendingIntent);
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setAutoCancel(true);
            }

            notification = notificationBuilder.build();
        }

        // Every later notify call uses the same id, 1337, so each update replaces this
        // notification rather than adding another.
        startForeground(1337, notification);
    }

    /**
     * Creates a new player whose prepared, completion and error callbacks all come back to this
     * service.
     */
    public void initMediaPlayer() {
        // a start without an action replaces the player that plays now
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        // Uses the music stream, the same stream the focus request below names.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Focus is requested again each time a new player is created. releaseResources drops the
        // audio manager, so it is fetched again.
        if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(MusicPlayServiceSdCard.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Reads the player directly, so initMediaPlayer must already have run.
     */
    public boolean isPlaying() {
        if( mediaPlayer.isPlaying() )
            return true;
        else
            return false;
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    /**
     * Clears the prepared flag, broadcasts the file name, resets the player and starts
     * asynchronous preparation of the song at the given index. playSong leaves currentSongIndex
     * unchanged; its callers update it.
     */
    public void playSong( int index ) {
        setPrepared(false);

        // The broadcast action and its extra key are the same string.
        Intent intent = new Intent("UPDATE AUDIO FILE NAME_SDCARD");
        intent.putExtra("UPDATE AUDIO FILE NAME_SDCARD", playlist.get(index));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        try {
            // The calling thread blocks here for 500 ms before the player is reset.
            Thread.sleep(500);
        } catch( InterruptedException ie ) {

        }

        Boolean error = false;
        try {
            // reset returns the player to the idle state, which allows setDataSource whatever
            // state it was in.
            mediaPlayer.reset();
            // For example, a directory of /x/Music and the entry a.mp3 give the path
            // /x/Music/a.mp3.
            mediaPlayer.setDataSource(musicDirectory.getAbsolutePath() + File.separator + playlist.get(index));
            // Returns at once. Afterwards either onPrepared starts the song or onError reports a
            // failure.
            mediaPlayer.prepareAsync();
        }
        catch( IllegalArgumentException iae) {
            error = true;
        }
        catch( SecurityException se) {
            error = true;
        }
        catch( IllegalStateException ise) {
            error = true;
        }
        catch( IOException ioe) {
            error = true;
        }
        // Any of the four exceptions sends the same stop broadcast that onError sends, and
        // prepared stays false.
        if( error ) {
            intent = new Intent("STOP_MUSIC_PLAYER_SDCARD");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Shuffle takes priority, then repeatOne, then sequential order that wraps around. For
     * example, with 3 songs at index 2, it plays index 0.
     */
    public  void playNext() {

        if( mediaPlayer == null )
            initMediaPlayer();

        if( shuffleEnabled )
            playRandom();
        else if( repeatOne )
            playSong( currentSongIndex );
        else if( currentSongIndex < (playlist.size() - 1) ) {
            playSong(currentSongIndex + 1);
            currentSongIndex++;
        }
        else {
            playSong(0);
            currentSongIndex = 0;
        }
    }

    /**
     * Pauses or resumes the prepared song and swaps the notification icon to match. With no player
     * at all, it creates one and starts the current song.
     */
    public void togglePlayPause() {
        if( mediaPlayer != null) {
            // a song still preparing can be neither paused nor started
            if (!isPrepared()) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if(StorageUtils.isKitKatOrLater()) {
                    remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                    notificationManager.notify(1337, notification);
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    return;
                }
                mediaPlayer.start();
                if (StorageUtils.isKitKatOrLater()) {
                    remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
                    notificationManager.notify(1337, notification);
                }
            }
        }
        else {
            initMediaPlayer();
            playSong(currentSongIndex);
        }
    }

    /**
     * Mirrors playNext going backward. At index 0 it wraps to the last entry, so a list of 3 songs
     * plays index 2.
     */
    public void playPrevious() {

        if( mediaPlayer == null )
            initMediaPlayer();

        if( shuffleEnabled )
            playRandom();
        else if( repeatOne )
            playSong( currentSongIndex );
        else if( currentSongIndex > 0 ) {
            playSong(currentSongIndex - 1);
            currentSongIndex--;
        }
        else {
            playSong(playlist.size() - 1);
            currentSongIndex = playlist.size() - 1;
        }
    }

    /**
     * Creates a player if needed, then plays the given index. The index is not range-checked, so
     * it must lie within the playlist.
     */
    public void playSongAt(int index) {
        if( mediaPlayer == null )
            initMediaPlayer();
        playSong(index);
        currentSongIndex = index;
    }

    public void playRandom() {
        Random r = new Random();
        // Equivalent to nextInt(size), which gives an index from 0 to size - 1 and can repeat the
        // current song. For example, a size of 4 gives 0 to 3. An empty playlist makes nextInt
        // throw IllegalArgumentException.
        int rIndex = r.nextInt( 0 + (playlist.size() - 1) + 1) + 0;
        currentSongIndex = rIndex;
        playSong(rIndex);
    }

    /**
     * Ignored until the current song is prepared.
     */
    synchronized public void seekTo(int msec) {
        if( (mediaPlayer != null) && (prepared == true) )
            mediaPlayer.seekTo(msec);
    }

    public synchronized void setMusicDirectory(File musicDirectory) {
        this.musicDirectory = musicDirectory;
    }
    public synchronized void setCurrentSongIndex(int index) {
        currentSongIndex = index;
    }

    /**
     * A loss pauses playback and sets focusPaused. A gain resumes playback only when that flag is
     * set, and always restores full volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated.
        if( (mediaPlayer == null))
            return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback, only of a song that the loss paused
                if (mediaPlayer == null) return;
                else if (focusPaused && isPrepared() && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();

                    if(StorageUtils.isKitKatOrLater()) {
                        remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
                        notificationManager.notify(1337, notification);
                    }
                }
                focusPaused = false;
                // Full volume also undoes the 0.1 level set when ducking.
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost Audio Focus, pause playback.
                if( (mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                    mediaPlayer.pause();
                    focusPaused = true;

                    if(StorageUtils.isKitKatOrLater()) {
                        remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_play);
                        notificationManager.notify(1337, notification);
                    }
                }
                break;

            // While ducked, playback continues at one tenth of full volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost Audio Focus for a short time, but it's ok to keep playing at an attenuated level.
                if (mediaPlayer.isPlaying())
                    mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Every client gets the same binder, so all clients reach this single instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops the UI progress timer, then moves on. With one song, playNext wraps to index 0 and
     * replays it unless shuffle is on. An empty playlist matches neither branch, so playback
     * simply ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        Intent intent = new Intent("STOP_PROGRESSBAR_TIMER_SDCARD");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        if( playlist.size() == 1 )
            playNext();
        else if( playlist.size() > 1) {
            if (shuffleEnabled) {
                playRandom();
            }
            else {
                playNext();
            }
        }
    }

    /**
     * On Oreo and later, creates the silent, non-vibrating channel that every notification from
     * showNotification posts to.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (StorageUtils.isOreoOrLater()) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel("com.caldeto.usbotg.ONE", "Channel One", importance);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Removes the notification, frees the player, abandons audio focus, stops the UI timer and
     * clears the shuffle and repeat modes.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        if( mediaPlayer != null ) {
            // stop is valid only for a prepared song, and never after reset
            if (isPrepared()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if( audioManager!=null) {
            audioManager.abandonAudioFocus(MusicPlayServiceSdCard.this);
            audioManager = null;
        }

        Intent intent = new Intent("STOP_PROGRESSBAR_TIMER_SDCARD");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        shuffleEnabled = false;
        repeatOne = false;

        super.onDestroy();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent intent = new Intent("STOP_MUSIC_PLAYER_SDCARD");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        return true;
    }

    /**
     * The song starts before prepared becomes true, then the UI timer starts and the notification
     * is rebuilt for this song.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setPrepared(true);

        Intent intent = new Intent("START_PROGRESSBAR_TIMER_SDCARD");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        showNotification();
    }

    /**
     * Handles the notification buttons and plain starts. Action intents fall through to Service's
     * default return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent comes from a sticky restart; like an intent without an action, it creates
        // a new player and plays currentSongIndex. A restart after the process died has no
        // playlist, and the service stops.
        if( (intent==null) || (intent.getAction() == null)) {
            if (playlist == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            initMediaPlayer();
            playSong(currentSongIndex);
            return START_STICKY;
        }
        else if( "PLAYNPAUSE_MUSIC_SDCARD".equals(intent.getAction())) {
            togglePlayPause();
            // After toggling, asks the UI to refresh its own play/pause image.
            Intent intentx = new Intent("UPDATE_PLAYNPAUSE_IMAGE_SDCARD");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentx);
        }
        else if( "PREV_MUSIC_SDCARD".equals(intent.getAction())) {
            playPrevious();

            // Reads the index that playPrevious just updated and shows the pause icon, because the
            // chosen song will start once it is prepared.
            String title  =  playlist.get(currentSongIndex);
            remoteViews.setTextViewText(R.id.song_name_textview, title);
            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            notificationManager.notify(1337, notification);
        }
        else if( "NEXT_MUSIC_SDCARD".equals(intent.getAction())) {
            playNext();

            // Same update as the previous-button branch, using the index that playNext just set.
            String title  =  playlist.get(currentSongIndex);
            remoteViews.setTextViewText(R.id.song_name_textview, title);
            remoteViews.setImageViewResource(R.id.btn_playnpause_noti, R.drawable.ic_media_pause);
            notificationManager.notify(1337, notification);
        }
        else if( "EXIT_MUSIC_SDCARD".equals(intent.getAction())) {
            // Only broadcasts the exit request; the service does not stop itself here.
            Intent exitIntent = new Intent("EXIT_FROM_NOTIFICATION_SDCARD");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(exitIntent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binder handed to clients so they can call this service directly.
     */
    public class MusicBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service from the binder.
         */
        MusicPlayServiceSdCard getService() {
            // Return this instance so clients can call public methods
            return MusicPlayServiceSdCard.this;
        }
    }

    public synchronized void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public synchronized void setPlaylist( ArrayList<String> playlist) {
        this.playlist = playlist;
    }

    /**
     * Performs the same player and focus teardown as onDestroy, but keeps the notification and
     * sends no broadcast. A later initMediaPlayer creates both the player and the audio manager
     * again.
     */
    public void releaseResources() {
        if( mediaPlayer != null ) {
            // stop is valid only for a prepared song, and never after reset
            if (isPrepared()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if( audioManager != null ) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
    }
}
