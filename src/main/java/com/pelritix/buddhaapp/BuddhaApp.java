/*
 * Holds process-wide playback state in static fields that BuddhaService writes and the screens
 * read, and offers static helpers that send intents. The helpers open a URL in a browser, open
 * ActivityPlayer with a snapshot of the queue, or start BuddhaService with one of the action
 * strings below. Callers fill playList and set playIndex before calling play, because the service
 * reads both when it handles ACTION_PLAY.
 */
package com.pelritix.buddhaapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.pelritix.buddhaapp.activities.ActivityPlayer;
import com.pelritix.buddhaapp.objects.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class BuddhaApp extends Application {

    /**
     * Log tag; BuddhaService keeps its own tag.
     */
    public static final String TAG = BuddhaApp.class.getSimpleName();

    /**
     * Null until this Application's onCreate has run; it is then filled from the app_name string
     * resource.
     */
    public static String appName;
    public static String appUrl;

    //Service Actions
    public static final String ACTION_PLAY = "com.pelritix.buddhaapp.PLAY";
    /**
     * These strings, with ACTION_PLAY above, are the intent actions that
     * BuddhaService.onStartCommand compares with equals; an unknown action is ignored there.
     */
    public static final String ACTION_STOP = "com.pelritix.buddhaapp.STOP";
    public static final String ACTION_PAUSE = "com.pelritix.buddhaapp.PAUSE";
    public static final String ACTION_RESUME = "com.pelritix.buddhaapp.RESUME";
    public static final String ACTION_TOGGLE = "com.pelritix.buddhaapp.TOGGLE";
    public static final String ACTION_SEEK = "com.pelritix.buddhaapp.SEEK";
    public static final String ACTION_NEXT = "com.pelritix.buddhaapp.NEXT";
    public static final String ACTION_PREV = "com.pelritix.buddhaapp.PREV";

    //Playing Data
    public static int playIndex = -1;
    /**
     * Passed to ActivityPlayer as the "code" extra; BuddhaService never reads it.
     */
    public static String playCode = "";
    /**
     * The playback queue, with playIndex naming the current entry; -1 means none. ACTION_PLAY does
     * nothing unless 0 <= playIndex < size.
     */
    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public static PlaylistItem playItem = null;
    /**
     * Milliseconds taken from MediaPlayer, refreshed about every 750 ms while audio plays and
     * reset to 0 when a new item starts.
     */
    public static int playPosition = 0;
    public static int playDuration = 0;
    /**
     * Set just before EVENT_ERROR is posted, so subscribers read the message from here.
     */
    public static String playError = "";

    //Playing Variables
    public static MediaPlayer player = null;         //Audio player
    /**
     * Set true as soon as a new item starts loading, so it can be true while the stream is still
     * buffering.
     */
    public static boolean songPlaying = false;       //If a song is currently playing
    /**
     * Marks playback that a phone call paused, so only that playback is resumed when the line goes
     * idle.
     */
    public static boolean songInterrupted = false;

    //State Data
    public static List<PlaylistItem> nowList = new ArrayList<PlaylistItem>();

    /**
     * Reports the flag, not the MediaPlayer's own state.
     */
    public static boolean isPlaying() {
        return songPlaying;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Starting...");
        appName = getResources().getString(R.string.app_name);
        appUrl = "http://192.168.0.40:8080";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static String getAppName() {
        return appName;
    }

    public static void openUrl(Context context, String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));
        context.startActivity(browser);
    }

    /**
     * Copies the queue into nowList, a separate list, then opens the player screen with the
     * current index and code as extras.
     */
    public static void nowPlaying(Context context) {
        nowList.clear();
        nowList.addAll(playList);

        Intent nintent = new Intent(context, ActivityPlayer.class);
        nintent.putExtra("index", playIndex);
        nintent.putExtra("code", playCode);
        context.startActivity(nintent);
    }

    /**
     * Each call reaches BuddhaService.onStartCommand; the system creates the service first if it
     * is not running.
     */
    public static void action(Context context, String action) {
        Intent sintent = new Intent(context, BuddhaService.class);
        sintent.setAction(action);
        context.startService(sintent);
    }

    /**
     * Same as action(context, ACTION_PLAY): plays playList[playIndex] when that index is in range.
     */
    public static void play(Context context) {
        Intent sintent = new Intent(context, BuddhaService.class);
        sintent.setAction(BuddhaApp.ACTION_PLAY);
        context.startService(sintent);
    }

    /**
     * The target goes in the "position" extra in milliseconds; the service ignores it unless a
     * player exists and songPlaying is true.
     */
    public static void seek(Context context, int seekToMillis) {
        Intent sintent = new Intent(context, BuddhaService.class);
        sintent.setAction(BuddhaApp.ACTION_SEEK);
        sintent.putExtra("position", seekToMillis);
        context.startService(sintent);
    }
}
