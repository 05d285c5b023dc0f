/*
 * Holds process-wide app state in static fields behind synchronized static getters and setters, so
 * any component can read the playback, USB, visibility and display-mode flags without a reference
 * to the Application. The values start at their defaults each time the process starts. getSavedUri
 * reads a stored URI from the default shared preferences.
 */
package com.caldeto.usbotg;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class MyApplication extends Application {
    private static boolean playbackActive = false;
    /**
     * Starts at 0; MusicPlayServiceUSB gives its notification working buttons only when this is 1.
     */
    private static int displayMode = 0;
    private static boolean usbReady = false;
    private static boolean usbConnected = false;
    private static boolean activityVisible = false;
    /**
     * Null until a setter stores a path.
     */
    private static String removableStoragePath = null;

    public synchronized static boolean isPlaybackActive() {
        return playbackActive;
    }

    public synchronized static int getDisplayMode() {
        return displayMode;
    }

    public synchronized static boolean isUsbConnected() {
        return usbConnected;
    }

    public synchronized static String getRemovableStoragePath() {
        return removableStoragePath;
    }

    public synchronized static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Returns null when no "URI" key is stored; otherwise the stored text is parsed as given.
     */
    public synchronized static Uri getSavedUri(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uriString = sharedPreferences.getString("URI", null);

        if (uriString != null) {
            return  Uri.parse(uriString);
        }

        return  null;
    }

    public synchronized static boolean isUsbReady() {
        return  usbReady;
    }

    public synchronized static void setPlaybackActive(boolean active) {
        playbackActive = active;
    }

    public synchronized static void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public synchronized static void setUsbConnected(boolean connected) {
        usbConnected = connected;
    }

    public synchronized static void setRemovableStoragePath(String path) {
        removableStoragePath = path;
    }

    public synchronized static void setActivityVisible( boolean value ) {
        activityVisible = value;
    }

    public synchronized static void setUsbReady( boolean value ) {
        usbReady = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
