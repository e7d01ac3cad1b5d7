/*
 * Tests the run controls against the sample site and checks the run state kept in preferences:
 * URL_CACHE for queued URLs and IS_RUNNUNG for a run left unfinished.
 */
package com.velbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class RunControlsTest extends MainDriver {

    @Test
    public void stopEndsTheRunAndResetsItsState() throws Exception {
        Main main = runOnSampleSite();
        // Once three URLs are buffered, the queue must already be stored in URL_CACHE.
        until(() -> text(main, R.id.buffer).equals("Buffer: 3"));
        assertFalse(AppUtil.getString(main, "URL_CACHE", "URL_CACHE", "").isEmpty());

        // Pressing Run while running stops the run; a plain stop clears URL_CACHE and leaves
        // IS_RUNNUNG false.
        click(main, R.id.run);
        runToEnd(main);
        assertFalse(AppUtil.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true));
        assertEquals("", AppUtil.getString(main, "URL_CACHE", "URL_CACHE", "x"));
        assertTrue(main.findViewById(R.id.start_urls).isEnabled());
        assertTrue(main.findViewById(R.id.page_contains).isEnabled());
    }

    @Test
    public void pauseHoldsTheQueueUntilResume() throws Exception {
        Main main = runOnSampleSite();
        until(() -> text(main, R.id.email_count).equals("1"));

        click(main, R.id.pause);
        assertEquals("Resume", text(main, R.id.pause));
        WebView webView = main.findViewById(R.id.web_view);
        // The last loaded URL is noted, then eight seconds of idling must load no other page and
        // find no new email.
        String lastPage = shadowOf(webView).getLastLoadedUrl();
        long end = System.currentTimeMillis() + 8000;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(lastPage, shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", text(main, R.id.email_count));

        click(main, R.id.pause);
        assertEquals("Pause", text(main, R.id.pause));
        runToEnd(main);
        assertEquals("3", text(main, R.id.email_count));
    }

    @Test
    public void closingMainKeepsTheRunForTheNextOne() throws Exception {
        ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
        Main main = first.get();
        type(main, R.id.start_urls, SEED);
        click(main, R.id.run);
        until(() -> text(main, R.id.email_count).equals("1"));
        // Destroying Main stops the run but keeps it: the run ends while IS_RUNNUNG stays true.
        first.pause().stop().destroy();
        runToEnd(main);
        assertTrue(AppUtil.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", false));

        // A later Run finishes the kept crawl with three leads, and each company name splits the
        // CSV into two parts, so each is written once.
        Main next = runOnSampleSite();
        runToEnd(next);
        assertEquals("3", text(next, R.id.email_count));
        List<String> rows = csvRows(next);
        assertEquals(3, rows.size());
        String csv = String.join("\n", rows);
        for (String company : new String[] {"Acme Tools", "Birch Logistics", "Cedar Labs"}) {
            assertEquals(csv, 2, csv.split(company, -1).length);
        }
    }
}
