package com.pelritix.buddhaapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelritix.buddhaapp.activities.ActivityPlaylist;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediasite.MediaSite;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric with the media site's stand-in serving, and plays the host's
 * part where Robolectric leaves it out (delivering started intents to BuddhaService).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static MediaSite site;
    private int startId = 0;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startSiteAndClearState() throws Exception {
        if (site == null)
            site = new MediaSite(Integer.getInteger("http.proxyPort"), Paths.get("stubs/site"));

        // BuddhaApp's state is static and outlives each test's application.
        BuddhaApp.playIndex = -1;
        BuddhaApp.playCode = "";
        BuddhaApp.playList.clear();
        BuddhaApp.nowList.clear();
        BuddhaApp.playItem = null;
        BuddhaApp.playPosition = 0;
        BuddhaApp.playDuration = 0;
        BuddhaApp.playError = "";
        BuddhaApp.player = null;
        BuddhaApp.songPlaying = false;
        BuddhaApp.songInterrupted = false;
    }

    /** Closes every screen a test launched, so that none stays subscribed to EventBus. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.close();
    }

    /** Starts a screen as the system does: created, started and resumed. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    protected ActivityPlaylist openList(String code) {
        return launch(ActivityPlaylist.class, new Intent().putExtra("code", code));
    }

    protected ActivityPlaylist loadedList(String code) {
        ActivityPlaylist activity = openList(code);
        idleUntil(() -> activity.findViewById(R.id.layoutView).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** What the RecyclerView shows after a layout pass, a "index|title|duration" line a row. */
    protected static List<String> rows(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            View row = recyclerView.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.textIndex)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textTitle)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textDuration)).getText());
        }
        return rows;
    }

    /** A click on a row of the list screen, as the user taps it. */
    protected static void clickRow(ActivityPlaylist list, int position) {
        RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        rows(recyclerView);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutRow).performClick();
    }

    protected static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /** The system's part: hands each intent sent with startService to the service. */
    protected void deliverStarted(ServiceController<BuddhaService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.withIntent(intent).startCommand(0, ++startId);
    }
}
