/*
 * Drives BuddhaService and the player screen together under Robolectric: playback and its ticks,
 * pause and resume, prev and next with wrap-around, overlapping commands, seeking, errors, phone
 * calls, the now-playing button and the stop paths. Screens queue intents with startService, and
 * deliverStarted hands them to the service. The service replies by posting BuddhaEvents, which the
 * player screen and this test both receive on the main thread. Because the test subscribes at
 * priority -1, an event reaches events only after the screen has reacted, and each wait idles the
 * main looper until the wanted type appears.
 */
package com.pelritix.buddhaapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelritix.buddhaapp.AppTestCase;
import com.pelritix.buddhaapp.BuddhaApp;
import com.pelritix.buddhaapp.BuddhaEvent;
import com.pelritix.buddhaapp.BuddhaService;
import com.pelritix.buddhaapp.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

public class ServiceTest extends AppTestCase {

    /**
     * 3725000 ms is 1:02:05, long enough to take formatDuration's hours branch.
     */
    private static final int LESSON_MS = 3725000;

    /**
     * Event types in arrival order. Waits clear this list first so that an older event cannot
     * satisfy a newer wait.
     */
    private final List<Integer> events = new ArrayList<>();
    private ServiceController<BuddhaService> service;
    private ActivityPlayer player;

    /** Receives each event on the main thread after the player screen has handled it. */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onEvent(BuddhaEvent e) {
        events.add(e.type);
    }

    @Before
    public void registerMediaAndEvents() {
        // Granted before the service is created; the phone-call test depends on call state
        // reaching the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Every data source gets the same duration and a 100 ms prepare delay, so any lesson URL
        // plays without being registered.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LESSON_MS, 100));
        EventBus.getDefault().register(this);
        // Only created here. Start commands arrive later, through deliverStarted.
        service = Robolectric.buildService(BuddhaService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
        EventBus.getDefault().unregister(this);
    }

    /** The user's way in: the English list, a click on a row, the player screen. */
    private void openLesson(int position) {
        openLesson(loadedList("en"), position);
    }

    private void openLesson(ActivityPlaylist list, int position) {
        clickRow(list, position);
        player = launch(ActivityPlayer.class, shadowOf(list).getNextStartedActivity());
    }

    /** Delivers what the screens sent to the service and runs the main looper until the event. */
    private void deliverUntil(int event) {
        // Cleared before delivery so that only events caused by this delivery count.
        events.clear();
        deliverStarted(service);
        idleUntil(() -> events.contains(event));
    }

    private void prepare() {
        // Advances the looper clock past the 100 ms prepare delay. The service is then expected to
        // start playback and post EVENT_PLAY. events is not cleared here because callers arrive
        // straight from deliverUntil, which already cleared it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_PLAY));
    }

    private void openAndPlay(int position) {
        openLesson(position);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        prepare();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    private int icon() {
        // The play button's state is read from the drawable resource its background was created
        // from.
        return shadowOf(player.findViewById(R.id.buttonPlay).getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playShowsTheLessonThenPlaysAndTicks() {
        openLesson(0);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        // Between EVENT_ITEM and EVENT_PLAY the lesson is still preparing, so the spinner shows.
        assertEquals(View.VISIBLE, player.findViewById(R.id.progressBar).getVisibility());
        assertEquals("http://media.temple-site.example/BuddhaApp/lesson_en/1.mp3", BuddhaApp.playItem.url);

        prepare();
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.ic_pause_circle_filled_black_48dp, icon());
        assertTrue(BuddhaApp.player.isPlaying());

        // Advancing 65 s of looper time moves the media player's position forward. The next
        // EVENT_TIME tick then updates the seek bar and both labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65000));
        events.clear();
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_TIME));
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals(LESSON_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 65000);
        // 65000 ms is 65 s, which is 1 minute and 5 seconds with no hours, so it prints as mm:ss.
        assertEquals("01:05", text(R.id.textPosition));
        assertEquals("1:02:05", text(R.id.textDuration));
    }

    @Test
    public void playButtonPausesAndResumesTheSamePlayer() {
        openAndPlay(0);
        MediaPlayer playing = BuddhaApp.player;

        click(R.id.buttonPlay);
        deliverUntil(BuddhaEvent.EVENT_PAUSE);
        assertFalse(playing.isPlaying());
        assertEquals(R.drawable.ic_play_circle_filled_black_48dp, icon());

        click(R.id.buttonPlay);
        deliverUntil(BuddhaEvent.EVENT_RESUME);
        // Resuming must reuse the paused player rather than prepare a new one.
        assertSame(playing, BuddhaApp.player);
        assertTrue(playing.isPlaying());
        assertEquals(R.drawable.ic_pause_circle_filled_black_48dp, icon());
    }

    @Test
    public void prevAndNextWrapAroundAndAFinishedLessonPlaysTheNext() {
        openAndPlay(0);
        MediaPlayer first = BuddhaApp.player;

        // Prev from index 0 wraps to the last of the three lessons, index 2, and the old player is
        // expected to be released (state END).
        click(R.id.buttonPrev);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(2, BuddhaApp.playIndex);
        assertEquals("3.Loving-Kindness Meditation", text(R.id.textTitle));
        prepare();

        // Next from index 2 wraps around to index 0.
        click(R.id.buttonNext);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        assertEquals(0, BuddhaApp.playIndex);
        assertEquals("1.The Four Noble Truths", text(R.id.textTitle));
        prepare();

        events.clear();
        // Idling the whole lesson length lets the player complete, and completion is expected to
        // advance to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LESSON_MS));
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_ITEM));
        assertEquals(1, BuddhaApp.playIndex);
        assertEquals("2.The Noble Eightfold Path", text(R.id.textTitle));
    }

    @Test
    public void quickPlayAndNextLeaveOnePlayerThatPlays() throws Exception {
        // The first source lookup blocks on this latch, holding the first lesson mid-load while
        // the Next command is handled. deliverStarted returns while that lookup is still blocked,
        // so the lookup runs off the test thread.
        CountDownLatch firstSource = new CountDownLatch(1);
        AtomicInteger sources = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (sources.getAndIncrement() == 0) {
                try {
                    firstSource.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return new MediaInfo(LESSON_MS, 100);
        });
        openLesson(0);
        click(R.id.buttonNext);
        // The play intent from opening the player and the Next intent are delivered in one pass.
        deliverStarted(service);
        idleUntil(() -> sources.get() > 0);
        MediaPlayer first = BuddhaApp.player;
        // The pause gives the Next command time to be handled while the first load is still
        // blocked.
        Thread.sleep(300);
        firstSource.countDown();

        idleUntil(() -> Collections.frequency(events, BuddhaEvent.EVENT_ITEM) == 2);
        prepare();
        assertNotSame(first, BuddhaApp.player);
        assertTrue(BuddhaApp.player.isPlaying());
        // The first player is expected to be released, not left alongside the new one, and no
        // error event may result.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertFalse(events.contains(BuddhaEvent.EVENT_ERROR));
        assertEquals(1, BuddhaApp.playIndex);
    }

    @Test
    public void seekBarMovesThePlayingLesson() {
        openAndPlay(0);
        events.clear();
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_TIME));

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // setProgress alone does not seek. The screen acts when tracking stops, so the test calls
        // onStopTrackingTouch itself.
        seekBar.setProgress(120000);
        player.onStopTrackingTouch(seekBar);
        deliverUntil(BuddhaEvent.EVENT_SEEK);

        assertEquals(120000, BuddhaApp.playPosition);
        // Idling lets the seek take effect before the player's position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BuddhaApp.player.getCurrentPosition() >= 120000);
    }

    @Test
    public void aFailingSourceOrPlayerErrorAlertsOnThePlayer() {
        // Registering an IOException for lesson 1's URL makes setting the source fail. The alert
        // is expected to show that exception's message word for word.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.temple-site.example/BuddhaApp/lesson_en/1.mp3"),
                new IOException("Stream not found"));
        openLesson(0);
        deliverUntil(BuddhaEvent.EVENT_ERROR);
        assertEquals("Stream not found", latestAlertMessage());
        assertEquals(R.drawable.ic_play_circle_filled_black_48dp, icon());
        assertNull(BuddhaApp.player);

        click(R.id.buttonNext);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        prepare();
        events.clear();
        // Fires the error listener directly with extra MEDIA_ERROR_SERVER_DIED; the alert text is
        // taken from the extra code.
        shadowOf(BuddhaApp.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_ERROR));
        assertEquals("Server died!", latestAlertMessage());
        assertNull(BuddhaApp.player);
        assertEquals(R.drawable.ic_play_circle_filled_black_48dp, icon());
    }

    @Test
    public void onErrorNamesTheExtraCodeOrElseWhatAndIgnoresNone() {
        // -38 matches none of the named codes and gets the fallback message. Later, extra 0 falls
        // back to the what code, and what 0 with extra 0 is ignored with no event posted.
        int[] extras = {MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_MALFORMED,
                MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, MediaPlayer.MEDIA_ERROR_SERVER_DIED,
                MediaPlayer.MEDIA_ERROR_TIMED_OUT, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, -38};
        String[] messages = {"I/O Error!", "Malformed media!", "No valid for progressive playback!", "Server died!",
                "Media timed out!", "Unknown error!", "Unsupported media!", "Unable to play stream!"};
        for (int i = 0; i < extras.length; i++) {
            events.clear();
            // Each call is expected to return true, marking the error as handled, with exactly one
            // EVENT_ERROR.
            assertTrue(service.get().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extras[i]));
            assertEquals(messages[i], BuddhaApp.playError);
            assertEquals(Arrays.asList(BuddhaEvent.EVENT_ERROR), events);
        }

        events.clear();
        assertTrue(service.get().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("Unknown error!", BuddhaApp.playError);
        assertEquals(Arrays.asList(BuddhaEvent.EVENT_ERROR), events);

        events.clear();
        // playError is reset by hand so that a leftover message cannot pass the empty check.
        BuddhaApp.playError = "";
        assertTrue(service.get().onError(null, 0, 0));
        assertEquals("", BuddhaApp.playError);
        assertTrue(events.isEmpty());
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyWhatTheCallPaused() {
        openAndPlay(0);
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));

        events.clear();
        // Ringing then off-hook pauses playback, and going idle resumes it, because the call did
        // the pausing.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_PAUSE));
        assertFalse(BuddhaApp.player.isPlaying());
        events.clear();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleUntil(() -> events.contains(BuddhaEvent.EVENT_RESUME));
        assertTrue(BuddhaApp.player.isPlaying());

        // After the user pauses, a later call ending must not resume playback.
        click(R.id.buttonPlay);
        deliverUntil(BuddhaEvent.EVENT_PAUSE);
        events.clear();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        assertFalse(BuddhaApp.player.isPlaying());
    }

    @Test
    public void nowPlayingShowsOnceAPlayerExistsAndReopensWithoutRestarting() {
        ActivityPlaylist list = loadedList("en");
        // The now-playing button stays hidden until a player exists.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.buttonNow).getVisibility());
        openLesson(list, 1);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        prepare();
        MediaPlayer playing = BuddhaApp.player;

        ActivityPlaylist again = openList("en");
        ImageButton buttonNow = again.findViewById(R.id.buttonNow);
        assertEquals(View.VISIBLE, buttonNow.getVisibility());
        assertEquals(R.drawable.ic_pause_circle_filled_black_48dp, shadowOf(buttonNow.getDrawable()).getCreatedFromResId());

        // Reopening through the button shows the current lesson and sends no service command, so
        // the same player keeps playing.
        buttonNow.performClick();
        player = launch(ActivityPlayer.class, shadowOf(again).getNextStartedActivity());
        assertEquals("2.The Noble Eightfold Path", text(R.id.textTitle));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertSame(playing, BuddhaApp.player);
        assertTrue(playing.isPlaying());
    }

    @Test
    public void actionTogglesAndStops() {
        openAndPlay(0);

        // ACTION_TOGGLE alternates pause and resume as the play button does. ACTION_STOP then
        // drops the player and resets the icon.
        BuddhaApp.action(player, BuddhaApp.ACTION_TOGGLE);
        deliverUntil(BuddhaEvent.EVENT_PAUSE);
        assertFalse(BuddhaApp.player.isPlaying());
        BuddhaApp.action(player, BuddhaApp.ACTION_TOGGLE);
        deliverUntil(BuddhaEvent.EVENT_RESUME);
        assertTrue(BuddhaApp.player.isPlaying());

        BuddhaApp.action(player, BuddhaApp.ACTION_STOP);
        deliverUntil(BuddhaEvent.EVENT_STOP);
        assertNull(BuddhaApp.player);
        assertFalse(BuddhaApp.isPlaying());
        assertEquals(R.drawable.ic_play_circle_filled_black_48dp, icon());
    }

    @Test
    public void pausingAPreparingLessonOrSkippingAnEmptyListStops() {
        openLesson(0);
        deliverUntil(BuddhaEvent.EVENT_ITEM);
        // Play pressed while the lesson is still preparing (prepare() has not been called) is
        // expected to stop rather than pause.
        click(R.id.buttonPlay);
        deliverUntil(BuddhaEvent.EVENT_STOP);
        assertNull(BuddhaApp.player);
        assertEquals(R.drawable.ic_play_circle_filled_black_48dp, icon());

        // With the list emptied, next and prev have no lesson to move to, and each is expected to
        // stop.
        BuddhaApp.playList.clear();
        for (String action : new String[] {BuddhaApp.ACTION_NEXT, BuddhaApp.ACTION_PREV}) {
            BuddhaApp.action(player, action);
            deliverUntil(BuddhaEvent.EVENT_STOP);
            assertNull(BuddhaApp.player);
        }
    }
}
