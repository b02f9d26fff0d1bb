/*
 * Checks the language picker and the back bars under Robolectric. The launcher intent must resolve
 * to the picker, whose three buttons read Tibetan, English and Chinese. Each button must start the
 * playlist carrying its two-letter code. A playlist opened without a code must toast and finish,
 * and the back bar must finish both the list and the player.
 */
package com.pelritix.buddhaapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.pelritix.buddhaapp.AppTestCase;
import com.pelritix.buddhaapp.BuddhaApp;
import com.pelritix.buddhaapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LanguageTest extends AppTestCase {

    @Test
    public void launcherShowsTheLanguages() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this check follows whichever
        // activity is declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityLanguage.class.getName(), launch.getComponent().getClassName());

        ActivityLanguage activity = launch(ActivityLanguage.class, launch);

        assertEquals("Buddha App", BuddhaApp.appName);
        int[] ids = {R.id.buttonTibetan, R.id.buttonEnglish, R.id.buttonChinese};
        String[] words = {"Tibetan", "English", "Chinese"};
        for (int i = 0; i < ids.length; i++) {
            Button button = activity.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(words[i], button.getText().toString());
        }
    }

    @Test
    public void eachButtonOpensThePlaylistWithItsCode() {
        ActivityLanguage activity = launch(ActivityLanguage.class, new Intent());
        int[] ids = {R.id.buttonTibetan, R.id.buttonEnglish, R.id.buttonChinese};
        String[] codes = {"tb", "en", "cn"};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each turn of the loop
            // sees only the intent its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivityPlaylist.class.getName(), started.getComponent().getClassName());
            assertEquals(codes[i], started.getStringExtra("code"));
        }
    }

    @Test
    public void playlistWithoutCodeToastsAndCloses() {
        // Only create is run, not the full setup, because the toast and the finish are expected
        // from onCreate alone.
        ActivityPlaylist activity = Robolectric.buildActivity(ActivityPlaylist.class).create().get();

        assertEquals("Invalid language selection!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBarClosesTheListAndThePlayer() {
        Intent list = new Intent().putExtra("code", "en");
        ActivityPlaylist playlist = launch(ActivityPlaylist.class, list);
        playlist.findViewById(R.id.layoutBack).performClick();
        assertTrue(playlist.isFinishing());

        // The player needs both extras, and index 0 selects the first lesson.
        Intent lesson = new Intent().putExtra("code", "en").putExtra("index", 0);
        ActivityPlayer player = launch(ActivityPlayer.class, lesson);
        player.findViewById(R.id.layoutBack).performClick();
        assertTrue(player.isFinishing());
    }
}
