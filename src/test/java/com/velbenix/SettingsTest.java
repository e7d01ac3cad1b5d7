/*
 * Tests the page-contains filter, the saving of the form's settings by Run, how long the screen
 * receiver stays registered, and a run stopped by a lost connection, all on the sample site.
 */
package com.velbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

public class SettingsTest extends MainDriver {

    @Test
    public void pagesWithoutTheTextAreSkipped() throws Exception {
        Main main = open();
        type(main, R.id.start_urls, SEED);
        type(main, R.id.page_contains, "acme tools");
        click(main, R.id.run);
        runToEnd(main);

        // Pages lacking the text are not written: Birch's row is missing, and the status names its
        // URL between asterisks.
        List<String> rows = csvRows(main);
        assertEquals(2, rows.size());
        assertFalse(String.join("\n", rows).contains("Birch"));
        String status = text(main, R.id.status);
        assertTrue(status, status.contains("Skipped because page not contains: 'acme tools' *"
                + SEED.replace("search/index.html", "company/birch.html") + "*"));
    }

    @Test
    public void settingsAreSavedByRunAndShownAgain() throws Exception {
        Main main = open();
        // Before any value is saved, the field shows the default 5.
        assertEquals("5", text(main, R.id.pause_urls));
        type(main, R.id.pause_urls, "0");
        ((CheckBox) main.findViewById(R.id.keep_screen_on)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.auto_pause_screen_off)).setChecked(false);
        // Run is pressed twice: the first press saves the settings and starts a run, and the
        // second stops it at once.
        click(main, R.id.run);
        click(main, R.id.run);
        runToEnd(main);

        Main next = open();
        assertEquals("0", text(next, R.id.pause_urls));
        assertFalse(((CheckBox) next.findViewById(R.id.keep_screen_on)).isChecked());
        assertFalse(((CheckBox) next.findViewById(R.id.auto_pause_screen_off)).isChecked());

        // an empty pause field keeps the saved value
        type(next, R.id.pause_urls, "");
        click(next, R.id.run);
        click(next, R.id.run);
        runToEnd(next);
        // A third Main reads the setting back from preferences.
        assertEquals("0", text(open(), R.id.pause_urls));
    }

    @Test
    public void screenReceiverFollowsTheScreenWhileMainLives() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Broadcasts are delivered on the main looper, so until idles it until the flag changes.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        until(() -> !ScreenReceiver.screenOn);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        until(() -> ScreenReceiver.screenOn);

        // Destroying Main unregisters the receiver, so a later SCREEN_OFF leaves the flag true.
        controller.pause().stop().destroy();
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        until(() -> true);
        assertTrue(ScreenReceiver.screenOn);
    }

    @Test
    public void lostConnectionStopsAndKeepsTheQueue() throws Exception {
        Main main = runOnSampleSite();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        until(() -> text(main, R.id.email_count).equals("1"));

        // A disconnected active network makes AppUtil.isConnected false, which ends the run with a
        // status starting "*LOST internet connection*".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        runToEnd(main);
        assertTrue(text(main, R.id.status).startsWith("*LOST internet connection*"));
        // The run is kept: IS_RUNNUNG stays true and URL_CACHE holds two queued URLs, one per
        // line.
        assertTrue(AppUtil.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", false));
        assertEquals(2, AppUtil.getString(main, "URL_CACHE", "URL_CACHE", "").split("\n").length);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, Run resumes the kept queue and reaches all three leads and rows.
        click(main, R.id.run);
        runToEnd(main);
        assertEquals("3", text(main, R.id.email_count));
        assertEquals(3, csvRows(main).size());
    }
}
