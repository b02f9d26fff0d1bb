/*
 * Exercises the playlist screen: opening it from the picker, loading the lesson CSV from the
 * served site, the alerts on load failure, cancelling a load, loadCSV's handling of odd rows,
 * opening the player from a row, the website link, and the adapter's edit methods. The load is an
 * AsyncTask whose executor is replaced by a PausedExecutorService before launch. Each test
 * therefore decides when the background work runs while the progress dialog is up. Rows are read
 * back through AppTestCase.rows, which lays out the RecyclerView and joins index, title and
 * duration with bars.
 */
package com.pelritix.buddhaapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelritix.buddhaapp.AppTestCase;
import com.pelritix.buddhaapp.BuddhaApp;
import com.pelritix.buddhaapp.BuddhaService;
import com.pelritix.buddhaapp.R;
import com.pelritix.buddhaapp.adapters.AdapterPlaylists;
import com.pelritix.buddhaapp.objects.PlaylistItem;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends AppTestCase {

    /** Opens the list screen and runs its load to the end, the progress dialog showing meanwhile. */
    private ActivityPlaylist openAndLoad(Intent intent) {
        // The executor is swapped before launch so the load task stays queued and the progress
        // dialog can be seen showing before any work runs.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityPlaylist activity = launch(ActivityPlaylist.class, intent);

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // runAll does the background part on this thread. The result still reaches the screen
        // through the main looper, which is why the idle loop follows.
        loads.runAll();
        idleUntil(() -> !progress.isShowing());
        return activity;
    }

    private String alertAfterLoading(String code) {
        openAndLoad(new Intent().putExtra("code", code));
        return latestAlertMessage();
    }

    @Test
    public void pickingEnglishShowsItsLessons() {
        ActivityLanguage language = launch(ActivityLanguage.class, new Intent());
        language.findViewById(R.id.buttonEnglish).performClick();
        Intent pick = shadowOf(language).getNextStartedActivity();
        ActivityPlaylist activity = openAndLoad(pick);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutView).getVisibility());
        assertEquals(Arrays.asList("1|The Four Noble Truths|32:10", "2|The Noble Eightfold Path|41:05",
                "3|Loving-Kindness Meditation|25:30"), rows(activity.findViewById(R.id.recyclerView)));
    }

    @Test
    public void loadFailuresAlert() throws Exception {
        // A code with no list on the site is expected to give this message, which differs from the
        // connection-failure message below.
        assertEquals("Unable to load playlist!", alertAfterLoading("fr"));

        String port = System.getProperty("http.proxyPort");
        // Binding to port 0 makes the OS pick a free port, and closing the socket leaves that port
        // unused. Pointing http.proxyPort at it makes the next load fail to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        }
        try {
            assertEquals("An error occurred!", alertAfterLoading("en"));
        } finally {
            // Restored in finally, because the site was started once on the original port and
            // later tests must still reach it.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLoad() {
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityPlaylist activity = openList("en");

        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is cancelled before runAll, so the queued load is expected to notice the
        // cancellation and leave the list hidden with zero items.
        progress.cancel();
        idleUntil(() -> !progress.isShowing());
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutView).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void loadCsvSkipsRowsWithoutTitleAndDurationAndBlanksMissingFields() throws Exception {
        ActivityPlaylist activity = loadedList("en");
        // LoaderList is an inner class, so it is built on the loaded activity. Calling loadCSV and
        // onPostExecute directly skips both the executor and the network.
        ActivityPlaylist.LoaderList loader = activity.new LoaderList(activity);
        // Traced row by row: row 1 is trimmed. Row 2 has neither title nor duration, so it is
        // dropped. Row 3 keeps an empty duration and row 4 an empty title. In row 5 the quoted
        // comma stays in the title, and the missing fourth field becomes an empty description.
        String csv = "1, Padded title ,10:00, padded description \n"
                + ",,,only a description\n"
                + "2,Title without duration,,\n"
                + "3,,5:00,Duration without title\n"
                + "4,\"Quoted, with comma\",7:00\n";

        assertTrue(loader.loadCSV(new BufferedReader(new StringReader(csv))));
        loader.onPostExecute(true);

        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("1|Padded title|10:00", "2|Title without duration|",
                "3||5:00", "4|Quoted, with comma|7:00"), rows(recyclerView));
        AdapterPlaylists adapter = (AdapterPlaylists) recyclerView.getAdapter();
        assertEquals("padded description", adapter.getItem(0).desc);
        assertEquals("", adapter.getItem(3).desc);
        // The url is not in the CSV; it is expected to be built from the language code and the
        // row's index.
        assertEquals("http://media.temple-site.example/BuddhaApp/lesson_en/4.mp3", adapter.getItem(3).url);
        // A CSV whose only row is dropped returns false, so an empty result counts as a failure.
        assertFalse(loader.loadCSV(new BufferedReader(new StringReader(",,,\n"))));
    }

    @Test
    public void rowOpensThePlayerOnThatLesson() {
        ActivityPlaylist list = loadedList("tb");
        clickRow(list, 1);

        Intent lesson = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), lesson.getComponent().getClassName());
        assertEquals(1, lesson.getIntExtra("index", -1));
        assertEquals("tb", lesson.getStringExtra("code"));

        ActivityPlayer player = launch(ActivityPlayer.class, lesson);
        // Row position 1 is lesson index 1. The title shows the row number, then a dot, then the
        // CSV title.
        assertEquals("2.བྱང་ཆུབ་སེམས།", ((TextView) player.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Bodhicitta: the mind set on awakening for the sake of all beings.",
                ((TextView) player.findViewById(R.id.textDesc)).getText().toString());
        // Opening the player only queues a play command for the service. Robolectric does not
        // deliver it here.
        Intent play = shadowOf(player).getNextStartedService();
        assertEquals(BuddhaService.class.getName(), play.getComponent().getClassName());
        assertEquals(BuddhaApp.ACTION_PLAY, play.getAction());
    }

    @Test
    public void playerWithoutIndexToastsAndCloses() {
        // The index extra is missing while the code is present, and the toast and finish are
        // expected from onCreate alone.
        ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class,
                new Intent().putExtra("code", "en")).create().get();

        assertEquals("Invalid selection!", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void websiteLinkOpensTheBrowserOnBothScreens() {
        ActivityPlaylist list = openList("en");
        ActivityPlayer player = launch(ActivityPlayer.class,
                new Intent().putExtra("code", "en").putExtra("index", 0));

        // Both screens are expected to handle the website link the same way, so one loop checks
        // each of them.
        for (android.app.Activity screen : new android.app.Activity[] {list, player}) {
            screen.findViewById(R.id.textWebsite).performClick();
            Intent browser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://www.temple-site.example", browser.getDataString());
        }
    }

    @Test
    public void adapterEditsChangeTheListAndTheRows() {
        ActivityPlaylist activity = openList("en");
        List<PlaylistItem> items = new ArrayList<>(Arrays.asList(
                new PlaylistItem("1", "One", "", "1:00", ""), new PlaylistItem("2", "Two", "", "2:00", "")));
        AdapterPlaylists adapter = new AdapterPlaylists(activity, items, activity);
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);

        adapter.remove(0);
        // Index 5 is out of range and is expected to change nothing, so one item remains.
        adapter.remove(5);
        assertEquals(1, items.size());
        assertEquals(Arrays.asList("2|Two|2:00"), rows(recyclerView));

        adapter.addItems(Arrays.asList(new PlaylistItem("3", "Three", "", "3:00", "")), true);
        assertEquals(Arrays.asList("2|Two|2:00", "3|Three|3:00"), rows(recyclerView));

        // The adapter works on the caller's list object, so an in-place edit to an item appears in
        // the rows only after update().
        items.get(0).title = "Two, renamed";
        adapter.update();
        assertEquals("2|Two, renamed|2:00", rows(recyclerView).get(0));

        // clear empties the caller's own list, as items.isEmpty() confirms.
        adapter.clear(true);
        assertTrue(items.isEmpty());
        assertEquals(0, rows(recyclerView).size());
    }
}
