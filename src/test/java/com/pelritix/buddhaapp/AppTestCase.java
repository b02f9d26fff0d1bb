package com.pelritix.buddhaapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import mediasite.MediaSite;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app under Robolectric with the media site's stand-in serving, and plays the host's
 * part where Robolectric leaves it out (delivering started intents to BuddhaService).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static MediaSite site;
    private int startId = 0;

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
