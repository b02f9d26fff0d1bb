/*
 * Runs a started service that drives the one MediaPlayer held in BuddhaApp.player, steered by
 * action intents. onStartCommand maps each action to a method; play hands the item to a new
 * thread, playStart builds and asynchronously prepares a fresh player, and onPrepared calls now to
 * start audio and a 750 ms self-rescheduling timer that copies position and duration into
 * BuddhaApp and posts EVENT_TIME. State changes write BuddhaApp's static flags and post a
 * BuddhaEvent, so screens learn of them through the event bus. A call-state listener pauses
 * playback when a call rings or is active and resumes it when the line goes idle, and each
 * completion moves to the next item, wrapping to the start.
 */
package com.pelritix.buddhaapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelritix.buddhaapp.objects.PlaylistItem;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BuddhaService extends Service implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    public String TAG = BuddhaService.class.getSimpleName();

    private TelephonyManager mTelephony;
    private ServicePhoneStateListener phoneListener;
    /**
     * The current refresh timer, or null when no refresh chain runs; only read and written under
     * the service's lock.
     */
    private Timer playTimer = null;

    public BuddhaService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        phone();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // close releases the player and posts EVENT_STOP; unphone then stops call callbacks that
        // would otherwise call pause or resume on this destroyed service.
        close();
        untimer();
        unphone();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");

        // Under START_STICKY the system may restart the service with a null intent; nothing is
        // played then.
        if(intent != null) {
            String action = intent.getAction();
            Log.e(TAG, "action: " + action);

            // Example: playIndex -1, or any index with an empty playList, fails the range check,
            // and the request is dropped.
            if (action.equals(BuddhaApp.ACTION_PLAY)) {
                if(BuddhaApp.playIndex >= 0 && BuddhaApp.playIndex < BuddhaApp.playList.size())
                    play(BuddhaApp.playList.get(BuddhaApp.playIndex));

            } else if (action.equals(BuddhaApp.ACTION_PAUSE)) {
                pause();

            } else if (action.equals(BuddhaApp.ACTION_RESUME)) {
                resume();

            } else if (action.equals(BuddhaApp.ACTION_TOGGLE)) {
                toggle();

            } else if (action.equals(BuddhaApp.ACTION_NEXT)) {
                next();

            } else if (action.equals(BuddhaApp.ACTION_PREV)) {
                prev();

            } else if (action.equals(BuddhaApp.ACTION_SEEK)) {
                // -1 is the default for a missing extra, and seek skips -1.
                seek(intent.getIntExtra("position", -1));

            } else if (action.equals(BuddhaApp.ACTION_STOP)) {
                stop();
            }
        }

        // Asks the system to recreate the service after it is killed; that restart delivers a null
        // intent.
        return START_STICKY;
    }

    /*Timer to re-calculate play duration etc
     */
    private synchronized void timer() {
        // Each call replaces any running timer, so repeated calls leave a single chain. Each Timer
        // fires once, and its task calls timer again, giving a tick about every 750 ms plus the
        // time that time() takes.
        untimer();

        int interval = 750;
        playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once untimer() has nulled playTimer, a task that is already running stops the
                // chain here. The lock keeps untimer() from running between the check and timer().
                synchronized (BuddhaService.this) {
                    if (playTimer != null) {
                        time();
                        timer();
                    }
                }
            }
        }, interval);
    }

    /**
     * Does nothing when no timer is set, so every stop path can call it.
     */
    private synchronized void untimer() {
        if (playTimer != null) {
            playTimer.purge();
            playTimer.cancel();
            playTimer = null;
        }
    }

    //** Monitor phone events to pause and resume **
    private void phone() {
        // Listens for call state only; the listener's callbacks drive pause and resume.
        phoneListener = new ServicePhoneStateListener();
        mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unphone() {
        // The null checks cover onDestroy when phone did not finish registering.
        if (mTelephony != null && phoneListener != null)
            mTelephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    public class ServicePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(TAG, "PhoneStateListener state: " + state + " incoming no: " + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Example: a call rings while audio plays, so the flag is set and playback
                    // pauses; OFFHOOK then finds the flag set and does nothing; IDLE clears it and
                    // resumes. If the user had paused before the call, isPlaying is false, the
                    // flag stays false, and idle does not resume.
                    if (BuddhaApp.songInterrupted) {
                        BuddhaApp.songInterrupted = false;
                        resume();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!BuddhaApp.songInterrupted && BuddhaApp.isPlaying()) {
                        BuddhaApp.songInterrupted = true;
                        pause();
                    }
                    break;
            }
        }
    }

    //Called once mediaPlayer is loaded
    public void now() {
        // Reached from onPrepared once the stream is ready. If start throws, the flag is cleared
        // and the timer stopped, but no event is posted.
        try {
            BuddhaApp.player.start();
            timer();
            BuddhaApp.songPlaying = true;
            EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_PLAY));
        } catch (Exception e) {
            BuddhaApp.songPlaying = false;
            untimer();
        }
    }

    //Timer to recalculate play time
    private void time() {
        try {
            // The isPlaying check freezes position and duration while paused or preparing; any
            // exception is only printed.
            if (BuddhaApp.player != null && BuddhaApp.player.isPlaying()) {
                BuddhaApp.playPosition = BuddhaApp.player.getCurrentPosition();
                BuddhaApp.playDuration = BuddhaApp.player.getDuration();
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Play a specific song on a background thread
    private void play(final PlaylistItem media) {
        // Runs on a new thread so that stopping the old player and setting the data source happen
        // off the caller's thread. Completions also come through here via next, so each item
        // starts on its own thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playStart(media);
            }
        });
        thread.start();
    }

    private synchronized void playStart(final PlaylistItem media) {
        // Stops the previous item's timer and playback before a new player replaces it. One
        // playStart runs at a time, so a quick second play releases the first one's player.
        stop();

        // A null item, for example resume with no playItem yet, ends after the stop above.
        if (media != null) {
            try {
                BuddhaApp.playPosition = 0;
                BuddhaApp.playDuration = 0;
                BuddhaApp.playItem = media;
                // Set before preparing, so a pause or a call during buffering finds the player not
                // yet playing and goes through stop, which releases the player.
                BuddhaApp.songPlaying = true;

                Log.e(TAG, "play:" + media.url);

                // This thread has no Looper, so MediaPlayer delivers the callbacks registered
                // below on the main thread.
                BuddhaApp.player = new MediaPlayer();
                BuddhaApp.player.setOnCompletionListener(this);
                BuddhaApp.player.setOnErrorListener(this);
                BuddhaApp.player.setOnPreparedListener(this);
                BuddhaApp.player.setOnInfoListener(this);
                BuddhaApp.player.setOnBufferingUpdateListener(this);

                //Music player
                BuddhaApp.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                BuddhaApp.player.setDataSource(media.url);
                // Returns at once; onPrepared then calls now to start playback, and failures
                // arrive in onError.
                BuddhaApp.player.prepareAsync();

                // Posted while the stream is still loading; playItem already names the new item.
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_ITEM));

            } catch (Exception e) {
                Log.i(TAG, "songPlay Exception: " + e.getMessage());
                e.printStackTrace();
                // error releases the half-built player and posts EVENT_ERROR with the message in
                // playError.
                error(e.getMessage());
            }
        }
    }

    private void prev() {
        // Steps back and wraps: with 3 items, index 0 or -1 becomes 2, and index 2 becomes 1. An
        // empty queue stops.
        if (BuddhaApp.playList.size() == 0) {
            stop();

        } else {
            if (BuddhaApp.playIndex <= 0) {
                BuddhaApp.playIndex = BuddhaApp.playList.size() - 1;

            } else {
                BuddhaApp.playIndex--;
            }

            play(BuddhaApp.playList.get(BuddhaApp.playIndex));
        }
    }

    private void next() {
        // Steps forward and wraps: with 3 items, index 2 becomes 0, -1 becomes 0, and an index
        // past the end after the list shrank also becomes 0.
        if (BuddhaApp.playList.size() == 0) {
            stop();

        } else {
            if (BuddhaApp.playIndex >= BuddhaApp.playList.size() - 1) {
                BuddhaApp.playIndex = 0;

            } else {
                BuddhaApp.playIndex++;
            }

            play(BuddhaApp.playList.get(BuddhaApp.playIndex));
        }
    }

    private void stop() {
        // The refresh chain is cancelled first so that it ends together with the playback.
        untimer();

        BuddhaApp.songPlaying = false;

        try {
            if (BuddhaApp.player != null && BuddhaApp.player.isPlaying())
                BuddhaApp.player.stop();
            if (BuddhaApp.player != null)
                BuddhaApp.player.release();

            BuddhaApp.player = null;
        } catch (Exception e) {
        }

        //Remove all sticky events
        EventBus.getDefault().removeAllStickyEvents();

        EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_STOP));
    }

    /**
     * Unlike stop, clears songInterrupted, resets the player before releasing it and posts
     * nothing; error and close post their own events.
     */
    private void abort() {
        BuddhaApp.songInterrupted = false;
        BuddhaApp.songPlaying = false;

        if (BuddhaApp.player != null) {
            try {
                if (BuddhaApp.player.isPlaying()) {
                    BuddhaApp.player.stop();
                }

                BuddhaApp.player.reset();
                BuddhaApp.player.release();
                BuddhaApp.player = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        untimer();
    }

    private void error(String msg) {
        abort();

        // Stored before posting so subscribers read the new message.
        BuddhaApp.playError = msg;
        EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_ERROR));
    }

    private void close() {
        abort();
        EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_STOP));
    }

    /**
     * A player that exists but is not playing turns a pause into a full stop: a second pause in a
     * row, or a pause during buffering, releases the player and posts EVENT_STOP instead of
     * EVENT_PAUSE. With no player, only the timer is cancelled and EVENT_PAUSE is posted.
     */
    public void pause() {
        try {
            BuddhaApp.songPlaying = false;

            if (BuddhaApp.player != null) {
                if (!BuddhaApp.player.isPlaying()) {
                    stop();
                    return;

                } else {
                    BuddhaApp.player.pause();
                }
            }
        } catch (Exception e) {
        }

        untimer();
        EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_PAUSE));
    }

    public void toggle() {
        try {
            // No player: report stopped. Playing: pause. Otherwise, paused or still preparing:
            // start. A start that throws lands in the catch below and is reported as a stop.
            if (BuddhaApp.player == null) {
                BuddhaApp.songPlaying = false;
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_STOP));
                untimer();

            } else if (BuddhaApp.player.isPlaying()) {
                BuddhaApp.player.pause();
                BuddhaApp.songPlaying = false;
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_PAUSE));
                untimer();

            } else {
                BuddhaApp.player.start();
                BuddhaApp.songPlaying = true;
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_RESUME));
                timer();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_STOP));
            BuddhaApp.songPlaying = false;
            untimer();
        }
    }

    public void resume() {
        try {
            // A paused player continues from its position. With no player, or one already playing,
            // the current item restarts from the beginning on a new thread. If start throws, the
            // item also restarts.
            if (BuddhaApp.player != null && !BuddhaApp.player.isPlaying()) {
                BuddhaApp.player.start();
                BuddhaApp.songPlaying = true;
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_RESUME));
                timer();

            } else {
                play(BuddhaApp.playItem);
            }
        } catch (Exception e) {
            play(BuddhaApp.playItem);
        }
    }

    public void seek(int seekToMillis) {
        try {
            // Requires the songPlaying flag, so a seek while paused is ignored. playPosition is
            // set before seekTo so EVENT_SEEK receivers read the target.
            if (seekToMillis != -1 && BuddhaApp.player != null && BuddhaApp.isPlaying()) {
                BuddhaApp.playPosition = seekToMillis;
                BuddhaApp.player.seekTo(seekToMillis);
                EventBus.getDefault().post(new BuddhaEvent(BuddhaEvent.EVENT_SEEK));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = "";

        // The message is chosen from extra, or from what when extra is 0. Returning true marks the
        // error as handled, so onCompletion is not called afterwards.
        switch (extra != 0 ? extra : what) {
            case MediaPlayer.MEDIA_ERROR_IO:
                msg = "I/O Error!";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                msg = "Malformed media!";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                msg = "No valid for progressive playback!";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                msg = "Server died!";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                msg = "Media timed out!";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                msg = "Unknown error!";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                msg = "Unsupported media!";
                break;
            case 0:
                //No error code at all, ignore
                return true;
            // Any other code gets this generic message.
            default:
                msg = "Unable to play stream!";
                break;
        }

        Log.i(TAG, "onError... " + msg);
        error(msg);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Wraps to the first item after the last, so the queue repeats; playStart's stop releases
        // the finished player.
        next();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        now();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns false, so no info code counts as handled; nothing is done with them.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }
}
